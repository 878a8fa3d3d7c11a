/*
 * Stand-in (stubs/) for the controller generator of an outside library that can't be had: writes
 * one Java class per WSDL operation that hands the input telegram to the operation's BLogic.
 */
package blanco.soap.terasoluna.rich;

import blanco.soap.parser.WsdlStructure;
import blanco.xsd.parser.ComplexTypeStructure;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * WSDL の operation ごとにコントローラ (&lt;Operation&gt;Controller.java) を生成します。
 */
public class TerasolunaBLogicWsdl2Controller {
    /**
     * WSDL の operation ごとに blancoDir/main/&lt;WSDL の targetNamespace のパッケージ&gt;/&lt;Operation&gt;Controller.java
     * を書き出します。コントローラは &lt;Operation&gt;BLogic を保持し、入力電文をそれに渡して結果の出力電文を返します。
     * 
     * @param wsdl
     *            WSDL ファイル。
     * @param processDefs
     *            ParseTelegramProcessDefInfo の結果 (電文処理ID から属性のマップ)。
     * @param blancoDir
     *            プロジェクトの blanco フォルダ。
     * @throws IOException
     *             書き込みに失敗した場合。
     * @throws IllegalArgumentException
     *             WSDL が読み込めない場合。
     */
    public void process(final File wsdl, final HashMap<?, ?> processDefs, final File blancoDir)
            throws IOException {
        final WsdlStructure structure = WsdlStructure.parse(wsdl);
        final String javaPackage = ComplexTypeStructure.toJavaPackage(structure.getTargetNamespace());
        for (WsdlStructure.Operation operation : structure.getOperations()) {
            final Map<?, ?> def = TerasolunaBLogicWsdl2BLogicInterface.processDef(processDefs,
                    operation, structure);
            final String baseName = TerasolunaBLogicWsdl2BLogicInterface.className(operation);
            final String className = baseName + "Controller";
            final String blogic = baseName + "BLogic";
            final StringBuilder out = new StringBuilder();
            if (javaPackage.length() > 0) {
                out.append("package ").append(javaPackage).append(";\n\n");
            }
            out.append("/**\n");
            out.append(" * 電文処理 [")
                    .append(TerasolunaBLogicWsdl2BLogicInterface.javadoc(operation.getName()))
                    .append("] のコントローラです。入力電文を ").append(blogic).append(" に渡します。\n");
            TerasolunaBLogicWsdl2BLogicInterface.appendDescription(out, " * ", def, operation);
            out.append(" */\n");
            out.append("public class ").append(className).append(" {\n");
            out.append("    /** 処理を委ねるビジネスロジック。 */\n");
            out.append("    private ").append(blogic).append(" blogic;\n\n");
            out.append("    /**\n");
            out.append("     * ビジネスロジックを後から setBLogic で設定するコンストラクタです。\n");
            out.append("     */\n");
            out.append("    public ").append(className).append("() {\n");
            out.append("    }\n\n");
            out.append("    /**\n");
            out.append("     * ビジネスロジックを指定するコンストラクタです。\n");
            out.append("     *\n");
            out.append("     * @param blogic 処理を委ねるビジネスロジック\n");
            out.append("     */\n");
            out.append("    public ").append(className).append("(final ").append(blogic)
                    .append(" blogic) {\n");
            out.append("        this.blogic = blogic;\n");
            out.append("    }\n\n");
            out.append("    /**\n");
            out.append("     * ビジネスロジックを設定します。\n");
            out.append("     *\n");
            out.append("     * @param blogic 処理を委ねるビジネスロジック\n");
            out.append("     */\n");
            out.append("    public void setBLogic(final ").append(blogic).append(" blogic) {\n");
            out.append("        this.blogic = blogic;\n");
            out.append("    }\n\n");
            out.append("    /**\n");
            out.append("     * 入力電文をビジネスロジックに渡し、その結果を返します。\n");
            out.append("     *\n");
            if (operation.getInput() != null) {
                out.append("     * @param input 入力電文\n");
            }
            if (operation.getOutput() != null) {
                out.append("     * @return 出力電文\n");
            }
            out.append("     */\n");
            out.append("    public ")
                    .append(TerasolunaBLogicWsdl2BLogicInterface.signature(operation)).append(" {\n");
            out.append("        if (blogic == null) {\n");
            out.append("            throw new IllegalStateException(\"").append(blogic)
                    .append(" が設定されていません。\");\n");
            out.append("        }\n");
            out.append("        ").append(operation.getOutput() == null ? "" : "return ")
                    .append("blogic.")
                    .append(TerasolunaBLogicWsdl2BLogicInterface.methodName(operation))
                    .append(operation.getInput() == null ? "()" : "(input)").append(";\n");
            out.append("    }\n");
            out.append("}\n");
            TerasolunaBLogicWsdl2BLogicInterface.write(blancoDir, javaPackage, className,
                    out.toString());
        }
    }
}
