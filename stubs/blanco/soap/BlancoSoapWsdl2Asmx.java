/*
 * Stand-in (stubs/) for the WSDL to .asmx generator of an outside library that can't be had:
 * writes one ASP.NET .asmx entry file per WSDL service, naming its generated server class.
 */
package blanco.soap;

import blanco.soap.parser.WsdlStructure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * WSDL のサービスごとに .asmx ファイルを生成します。
 */
public class BlancoSoapWsdl2Asmx {
    /**
     * WSDL のサービスごとに outDir/&lt;ServiceName&gt;.asmx を書き出します。Class には
     * BlancoSoapWsdl2CsClass が生成するサーバクラス (WSDL の targetNamespace の名前空間) を指定します。
     * 
     * @param wsdl
     *            WSDL ファイル。
     * @param outDir
     *            出力先フォルダ。
     * @throws IOException
     *             書き込みに失敗した場合。
     * @throws IllegalArgumentException
     *             WSDL が読み込めない場合。
     */
    public void process(final File wsdl, final File outDir) throws IOException {
        final WsdlStructure structure = WsdlStructure.parse(wsdl);
        for (WsdlStructure.Service service : structure.getServices()) {
            if (service.getBindingName().length() == 0) {
                continue;
            }
            outDir.mkdirs();
            Files.write(new File(outDir, service.getName() + ".asmx").toPath(), new StringBuilder()
                    .append("<%@ WebService Language=\"C#\" Class=\"")
                    .append(BlancoSoapWsdl2CsClass.qualifiedName(structure.getTargetNamespace(),
                            service.getName()))
                    .append("\" %>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
