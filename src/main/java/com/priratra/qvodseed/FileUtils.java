/*
 * Reads and writes small UTF-8 text files that each hold one number. A file that is missing,
 * empty, blank or unreadable reads as "0", so callers can always parse the result as a count or a
 * day.
 */
package com.priratra.qvodseed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils
{
    // 读取文件内容，文件不存在或为空时按0计
    public static String readFromFile(String path)
    {
        File file = new File(path);
        if (!file.exists())
            return "0";
        try
        {
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[(int)file.length()];
            int length = in.read(buffer);
            in.close();
            // Trimming drops spaces and a trailing newline, so a file holding " 7\n" returns "7".
            String text = length > 0 ? new String(buffer, 0, length, "UTF-8").trim() : "";
            return text.length() == 0 ? "0" : text;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "0";
        }
    }
    
    // 写入文件，目录不存在时先创建
    public static void write2File(String path, String text)
    {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            // Opening the stream this way replaces any earlier content, so after the write the
            // file holds only text.
            out.write(text.getBytes("UTF-8"));
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
