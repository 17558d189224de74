package com.ixvofen.askteacher.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具。图片消息的格式：<media id="12" width="300" height="200">
 */
public class StringUtils {

    /**
     * Reads the whole stream as UTF-8 and closes it; "" when it cannot be read.
     */
    public static String inputStream2String(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The attribute with its quoted value, e.g. id="12"; "" when the text has none.
     */
    public static String getMediaId(String content) {
        return getAttribute(content, "id");
    }

    /**
     * The attribute with its quoted value, e.g. width="300"; "" when the text has none.
     */
    public static String getMediaWidth(String content) {
        return getAttribute(content, "width");
    }

    /**
     * The attribute with its quoted value, e.g. height="200"; "" when the text has none.
     */
    public static String getMediaHeight(String content) {
        return getAttribute(content, "height");
    }

    private static String getAttribute(String content, String name) {
        if (content == null) {
            return "";
        }
        Matcher m = Pattern.compile("\\b" + name + "=\"[^\"]*\"").matcher(content);
        return m.find() ? m.group() : "";
    }
}
