#!/bin/bash
# Installs, from Debian's packages, what building, starting and testing the plug-in need:
# Maven, the Eclipse 4.26 workbench, Xvfb, a Japanese font for the form, and Mono (mcs and wsdl.exe for the C#.NET job).
set -euo pipefail
apt-get update -q
apt-get install -y -q --no-install-recommends maven \
  libeclipse-ui-ide-application-java libeclipse-ui-editors-java libeclipse-ui-navigator-resources-java \
  libequinox-launcher-java libequinox-event-java libfelix-scr-java libeclipse-emf-ecore-change-java \
  libsac-java libbatik-java libjna-java libjna-platform-java libcommons-jxpath-java libxz-java \
  libservlet-api-java libicu4j-java libatinject-jsr330-api-java libgeronimo-annotation-1.3-spec-java \
  libswt-gtk-4-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni xvfb xauth fonts-ipafont-gothic mono-devel
