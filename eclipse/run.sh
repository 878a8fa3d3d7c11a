#!/bin/bash
# Builds the plug-in and runs it in a real Eclipse 4.26 workbench (Debian's packages, see install.sh).
#   run.sh start WORKSPACE   starts the Eclipse IDE with the plug-in installed
#   run.sh test              runs the test fragment inside the workbench under Xvfb
set -euo pipefail
cd "$(dirname "$0")/.."
MODE=${1:?usage: run.sh start WORKSPACE | run.sh test}
H=target/eclipse
mvn -q -B package
# OSGi bundles Debian lacks, from Maven Central
mkdir -p "$H/bundles"
mvn -q -B -f eclipse/host-bundles-pom.xml dependency:copy-dependencies -DexcludeTransitive=true \
  -DoutputDirectory="$PWD/$H/bundles"
# Debian's SWT jar says Bundle-Version 3.114.100, Eclipse 4.26 needs [3.117,4): a patched copy
python3 - "$H/bundles/org.eclipse.swt_3.121.0.jar" <<'PY'
import sys, zipfile
zin = zipfile.ZipFile('/usr/share/java/swt4.jar'); zout = zipfile.ZipFile(sys.argv[1], 'w', zipfile.ZIP_DEFLATED)
for it in zin.infolist():
    d = zin.read(it.filename)
    if it.filename == 'META-INF/MANIFEST.MF':
        d = d.replace(b'Bundle-Version: 3.114.100', b'Bundle-Version: 3.121.0.debian')
    zout.writestr(it, d)
zout.close()
PY
# every Debian Eclipse bundle but the framework, the launcher and Debian's unusable osgi.services
CONF=$(mktemp -d /tmp/blancosoap-conf.XXXXXX)
{
  echo "/usr/share/java/org.apache.felix.scr.jar@1:start"
  for f in /usr/lib/eclipse/plugins/*.jar; do
    case $(basename "$f") in org.eclipse.osgi_*|org.eclipse.osgi.services_*|org.eclipse.equinox.launcher_*) continue;; esac
    echo "$f"
  done
  for j in icu4j jna jna-platform commons-jxpath xz sac batik-css batik-i18n batik-util batik-gui-util \
           servlet-api atinject-jsr330-api geronimo-annotation-1.3-spec; do echo "/usr/share/java/$j.jar"; done
  ls "$PWD/$H"/bundles/*.jar
  echo "$PWD/target/blanco.plugin.soap_1.0.9.jar"
  if [ "$MODE" = test ]; then echo "$PWD/target/blanco.plugin.soap_1.0.9-tests.jar"; fi
} | awk 'NF{ split($0,a,"@"); printf "%sreference:file:%s%s", sep, a[1], (a[2]!="" ? "@" a[2] : ""); sep="," }' > "$CONF/bundles"
cat > "$CONF/config.ini" <<EOT
osgi.bundles=$(cat "$CONF/bundles")
osgi.bundles.defaultStartLevel=4
osgi.framework=file:/usr/share/java/eclipse-osgi.jar
osgi.configuration.cascaded=false
EOT
if [ "$MODE" = test ]; then
  WS=$(mktemp -d /tmp/blancosoap-ws.XXXXXX); APP=blanco.plugin.soap.junitapp; X=(xvfb-run -a -s "-screen 0 1280x1024x24")
else
  WS=${2:?usage: run.sh start WORKSPACE}; APP=org.eclipse.ui.ide.workbench; X=()
  [ -n "${DISPLAY:-}" ] || X=(xvfb-run -a -s "-screen 0 1280x1024x24")
fi
set +e
"${X[@]}" java -Xmx1g -jar /usr/share/java/equinox-launcher.jar -configuration "$CONF" -data "$WS" \
  -consoleLog -nosplash -application "$APP"
rc=$?
rm -rf "$CONF"
if [ "$MODE" = test ]; then rm -rf "$WS"; fi
exit $rc
