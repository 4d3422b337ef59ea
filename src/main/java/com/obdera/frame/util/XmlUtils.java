/*
 * Reads an input stream fully into a UTF-8 string and parses XML text into a DOM document, so a
 * response can be read first and parsed afterwards.
 */
package com.obdera.frame.util;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML 读取与解析
 */
public class XmlUtils {

    /**
     * 按 UTF-8 读出整个流的内容，读完关闭流
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding the whole buffer at once keeps a multibyte character that was split across
            // two reads intact.
            return out.toString("UTF-8");
        } finally {
            // Runs even when a read throws, so the stream is closed in every case.
            in.close();
        }
    }

    /**
     * 把 XML 文本解析为 DOM 文档
     */
    public static Document parseDocument(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }
}
