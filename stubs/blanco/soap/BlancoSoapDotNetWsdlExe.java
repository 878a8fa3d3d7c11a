/*
 * Stand-in (stubs/) for the wsdl.exe launcher of an outside library that can't be had: runs the
 * .NET SDK's wsdl.exe (through mono outside Windows) on a WSDL file.
 */
package blanco.soap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * .NET Framework SDK の wsdl.exe を起動して、WSDL から C# ソースコードを生成させます。
 */
public class BlancoSoapDotNetWsdlExe {
    /** .NET Framework SDK のフォルダ。 */
    private String dotNetSdkDir = "";

    /** サーバ用のコードを生成する場合は true。 */
    private boolean server = false;

    /**
     * wsdl.exe を探すフォルダ (&lt;dir&gt;/Bin/wsdl.exe、&lt;dir&gt;/bin/wsdl.exe、&lt;dir&gt;/wsdl.exe
     * の順) を設定します。
     * 
     * @param dotNetSdkDir
     *            .NET Framework SDK のフォルダ。
     */
    public void setDotNetSdkDir(final String dotNetSdkDir) {
        this.dotNetSdkDir = dotNetSdkDir == null ? "" : dotNetSdkDir;
    }

    /**
     * サーバ用 (/server) のコードを生成するかどうかを設定します。
     * 
     * @param server
     *            true: サーバ用の抽象クラス、false: クライアントプロキシ。
     */
    public void setServer(final boolean server) {
        this.server = server;
    }

    /**
     * wsdl.exe を実行し、outDir/&lt;WSDL のベース名&gt;.cs を生成させます。
     * 
     * @param wsdl
     *            WSDL ファイル。
     * @param outDir
     *            出力先フォルダ。
     * @throws IOException
     *             wsdl.exe を起動できない場合。
     * @throws InterruptedException
     *             終了を待つ間に割り込まれた場合。
     * @throws IllegalArgumentException
     *             wsdl.exe が見つからない場合、または wsdl.exe が失敗した場合 (メッセージに wsdl.exe の出力を含む)。
     */
    public void process(final File wsdl, final File outDir) throws IOException,
            InterruptedException {
        final File exe = findWsdlExe();
        final String baseName = wsdl.getName().replaceFirst("\\.[^.]*$", "");
        outDir.mkdirs();
        final List<String> command = new ArrayList<String>();
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
            command.add("mono");
        }
        command.add(exe.getAbsolutePath());
        command.add("/nologo");
        if (server) {
            command.add("/server");
        }
        command.add("/out:" + new File(outDir, baseName + ".cs").getAbsolutePath());
        command.add(wsdl.getAbsolutePath());

        final Process process = new ProcessBuilder(command).directory(outDir)
                .redirectErrorStream(true).start();
        process.getOutputStream().close();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final InputStream inStream = process.getInputStream();
        final byte[] buffer = new byte[4096];
        for (int length; (length = inStream.read(buffer)) >= 0;) {
            output.write(buffer, 0, length);
        }
        final int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IllegalArgumentException("wsdl.exe が WSDL [" + wsdl + "] の処理に失敗しました (終了コード "
                    + exitCode + ")。\n" + String.join(" ", command) + "\n"
                    + new String(output.toByteArray(), Charset.defaultCharset()));
        }
    }

    private File findWsdlExe() {
        final String[] candidates = { "Bin/wsdl.exe", "bin/wsdl.exe", "wsdl.exe" };
        for (String candidate : candidates) {
            final File exe = new File(dotNetSdkDir, candidate);
            if (dotNetSdkDir.length() > 0 && exe.isFile()) {
                return exe;
            }
        }
        throw new IllegalArgumentException(".NET Framework SDK のフォルダ [" + dotNetSdkDir
                + "] に wsdl.exe (Bin/wsdl.exe, bin/wsdl.exe, wsdl.exe) が見つかりません。");
    }
}
