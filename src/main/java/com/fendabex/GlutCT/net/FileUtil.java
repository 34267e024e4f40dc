/*
 * Helpers for the app's private internal storage: writing and reading whole text files by name,
 * checking that a file exists, and saving the background bitmap. Every IOException is caught and
 * printed rather than thrown, so callers get an empty string, false, or a skipped write instead of
 * an exception.
 */
package com.fendabex.GlutCT.net;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtil {
    //写文件
    public static void writeFile(Context context, String fileName, String content) {
        // Kept outside the try so finally can close it; it stays null if openFileOutput fails,
        // hence the null check.
        BufferedWriter writer=null;
        try {
            // MODE_PRIVATE replaces any existing content of the file rather than appending.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    //保存背景图
    public static boolean saveBackground(Context context, Bitmap bitmap) {
        // Always the same file name, so each saved background replaces the previous one; returns
        // true on success and false if writing fails.
        File file = new File(context.getFilesDir(), "background.jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 with PNG keeps the image lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    //读文件
    public static String readFile(Context context, String fileName) {
        StringBuilder content = new StringBuilder();
        BufferedReader reader=null;
        try {
            FileInputStream in = context.openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // Lines are appended with no separator, so a file holding "a", newline, "b" reads back
            // as "ab".
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns whatever was read before a failure, or an empty string if the file could not be
        // opened.
        return content.toString();
    }
    //判断文件存在
    public static boolean fileExists(Context context, String fileName) {
        try {
            // Opening and at once closing is the existence test; a missing file throws
            // FileNotFoundException, an IOException, so the result is false.
            context.openFileInput(fileName).close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
