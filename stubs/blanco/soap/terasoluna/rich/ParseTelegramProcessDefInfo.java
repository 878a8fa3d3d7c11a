/*
 * Stand-in (stubs/) for the telegram process definition reader of an outside library that can't
 * be had: reads tmp/soap/telegramprocess/*.xml into a map keyed by process id.
 */
package blanco.soap.terasoluna.rich;

import blanco.xsd.parser.ComplexTypeStructure;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * 電文処理定義 (tmp/soap/telegramprocess/&lt;ProcessId&gt;.xml) を読み込みます。
 */
public class ParseTelegramProcessDefInfo {
    /**
     * テンポラリフォルダ内の電文処理定義をすべて読み込みます。
     * 
     * @param tmpDir
     *            プロジェクトの tmp フォルダ。
     * @return キー: 電文処理ID (= WSDL の operation 名)、値: 定義の属性 (id, namespace, description,
     *         input, output) の HashMap&lt;String, String&gt;。フォルダがなければ空のマップ。
     * @throws IllegalArgumentException
     *             定義ファイルが読み込めない場合。
     */
    public HashMap<String, HashMap<String, String>> process(final File tmpDir) {
        final HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
        final File[] files = new File(tmpDir, "soap/telegramprocess").listFiles();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".xml")) {
                continue;
            }
            final Element root = ComplexTypeStructure.load(file);
            if (!"telegramprocess".equals(root.getLocalName())) {
                throw new IllegalArgumentException("電文処理定義 [" + file
                        + "] のルート要素が telegramprocess ではありません。");
            }
            final HashMap<String, String> attributes = new HashMap<String, String>();
            final NamedNodeMap map = root.getAttributes();
            for (int index = 0; index < map.getLength(); index++) {
                final Attr attr = (Attr) map.item(index);
                attributes.put(attr.getName(), attr.getValue());
            }
            String id = root.getAttribute("id");
            if (id.length() == 0) {
                id = file.getName().substring(0, file.getName().length() - ".xml".length());
                attributes.put("id", id);
            }
            result.put(id, attributes);
        }
        return result;
    }
}
