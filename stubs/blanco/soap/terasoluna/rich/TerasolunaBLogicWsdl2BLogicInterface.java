/*
 * Stand-in (stubs/) for the BLogic interface generator of an outside library that can't be had:
 * writes one Java interface per WSDL operation, taking the input telegram and returning the output.
 */
package blanco.soap.terasoluna.rich;

import blanco.soap.parser.WsdlStructure;
import blanco.xsd.parser.ComplexTypeStructure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * WSDL の operation ごとに BLogic インタフェース (&lt;Operation&gt;BLogic.java) を生成します。
 */
public class TerasolunaBLogicWsdl2BLogicInterface {
    /**
     * WSDL の operation ごとに blancoDir/main/&lt;WSDL の targetNamespace のパッケージ&gt;/&lt;Operation&gt;BLogic.java
     * を書き出します。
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
            final Map<?, ?> def = processDef(processDefs, operation, structure);
            final String className = className(operation) + "BLogic";
            final StringBuilder out = new StringBuilder();
            if (javaPackage.length() > 0) {
                out.append("package ").append(javaPackage).append(";\n\n");
            }
            out.append("/**\n");
            out.append(" * 電文処理 [").append(javadoc(operation.getName()))
                    .append("] のビジネスロジックのインタフェースです。\n");
            appendDescription(out, " * ", def, operation);
            out.append(" */\n");
            out.append("public interface ").append(className).append(" {\n");
            out.append("    /**\n");
            out.append("     * 電文処理 [").append(javadoc(operation.getName())).append("] を実行します。\n");
            appendDescription(out, "     * ", def, operation);
            out.append("     *\n");
            if (operation.getInput() != null) {
                out.append("     * @param input 入力電文 [")
                        .append(javadoc(telegramId(def, "input", operation.getInput()))).append("]\n");
            }
            if (operation.getOutput() != null) {
                out.append("     * @return 出力電文 [")
                        .append(javadoc(telegramId(def, "output", operation.getOutput()))).append("]\n");
            }
            out.append("     */\n");
            out.append("    ").append(signature(operation)).append(";\n");
            out.append("}\n");
            write(blancoDir, javaPackage, className, out.toString());
        }
    }

    /**
     * The process definition for an operation, or null when the map has none for it (or one for
     * another namespace).
     */
    static Map<?, ?> processDef(final HashMap<?, ?> processDefs, final WsdlStructure.Operation operation,
            final WsdlStructure structure) {
        final Object def = processDefs == null ? null : processDefs.get(operation.getName());
        if (!(def instanceof Map)) {
            return null;
        }
        final Object namespace = ((Map<?, ?>) def).get("namespace");
        if (namespace != null && namespace.toString().length() > 0
                && !namespace.equals(structure.getTargetNamespace())) {
            return null;
        }
        return (Map<?, ?>) def;
    }

    /** Writes the Javadoc lines of the description and the telegram ids. */
    static void appendDescription(final StringBuilder out, final String indent, final Map<?, ?> def,
            final WsdlStructure.Operation operation) {
        final Object description = def == null ? null : def.get("description");
        final String text = description == null || description.toString().length() == 0 ? operation
                .getDocumentation() : description.toString();
        if (text.length() > 0) {
            out.append(indent).append("<p>\n");
            for (String line : text.split("\r?\n")) {
                out.append(indent).append(javadoc(line)).append("\n");
            }
        }
        if (operation.getInput() != null) {
            out.append(indent).append("<p>入力電文ID: ")
                    .append(javadoc(telegramId(def, "input", operation.getInput()))).append("\n");
        }
        if (operation.getOutput() != null) {
            out.append(indent).append("<p>出力電文ID: ")
                    .append(javadoc(telegramId(def, "output", operation.getOutput()))).append("\n");
        }
    }

    /** The telegram id of the definition, or else the type name. */
    static String telegramId(final Map<?, ?> def, final String key, final ComplexTypeStructure type) {
        final Object id = def == null ? null : def.get(key);
        return id == null || id.toString().length() == 0 ? type.getName() : id.toString();
    }

    /** The method of an operation: "Output operationName(Input input)". */
    static String signature(final WsdlStructure.Operation operation) {
        final StringBuilder result = new StringBuilder();
        result.append(operation.getOutput() == null ? "void" : operation.getOutput().getTypeOfJava());
        result.append(" ").append(methodName(operation)).append("(");
        if (operation.getInput() != null) {
            result.append(operation.getInput().getTypeOfJava()).append(" input");
        }
        return result.append(")").toString();
    }

    /** The operation name as a Java class name (upper camel case). */
    static String className(final WsdlStructure.Operation operation) {
        final String name = identifier(operation.getName());
        return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
    }

    /** The operation name as a Java method name (lower camel case). */
    static String methodName(final WsdlStructure.Operation operation) {
        final String name = identifier(operation.getName());
        return name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1);
    }

    private static String identifier(final String name) {
        final String result = name.replaceAll("[^\\p{L}\\p{N}_$]", "_");
        return result.length() == 0 || Character.isDigit(result.charAt(0)) ? "_" + result : result;
    }

    /** Text made safe inside a Javadoc comment. */
    static String javadoc(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("*/", "*&#47;").replace("\\", "&#92;").replace("@", "&#64;");
    }

    /** Writes blancoDir/main/&lt;package path&gt;/&lt;className&gt;.java in UTF-8. */
    static void write(final File blancoDir, final String javaPackage, final String className,
            final String source) throws IOException {
        final File dir = new File(new File(blancoDir, "main"), javaPackage.replace('.', '/'));
        dir.mkdirs();
        Files.write(new File(dir, className + ".java").toPath(),
                source.getBytes(StandardCharsets.UTF_8));
    }
}
