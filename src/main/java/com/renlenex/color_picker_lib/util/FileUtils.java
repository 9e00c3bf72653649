/*
 * Text file helpers built on buffered readers and writers. Each one handles I/O errors by printing
 * a stack trace and returning whatever it has, so callers never receive an exception. readAsset
 * opens an asset and hands the stream to readStream, which reads it and closes it.
 */
package com.renlenex.color_picker_lib.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * Every line, the last one included, gets a trailing "\n". The stream is closed whether or not
     * reading fails, so the caller can't reuse it. Bytes are decoded with the platform default
     * charset.
     */
    public static String readStream(InputStream fileInputStream) {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    public static String readFile(File file) {

        StringBuilder builder = new StringBuilder();
        FileInputStream fileInputStream = null;
        try {
                fileInputStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Unlike readStream, line breaks are dropped here, so a file holding "a" and
                    // "b" on two lines reads back as "ab".
                    builder.append(line);
                }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if(fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    public static void writeFile(File file, String content) {
        FileWriter out = null;
        try {
            out = new FileWriter(file);
            BufferedWriter buf = new BufferedWriter(out);
            buf.write(content);
            // Closing the buffered wrapper flushes its content to the file. The finally block
            // closes the underlying writer as well, which also covers the case where the write
            // throws before this point.
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {

                }
            }
        }
    }

    public static String readAsset(Context context, String fileName) {
        InputStream assetInputStream = null;
        try {
            assetInputStream = context.getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null means the asset couldn't be opened; an empty string means it opened but gave no
        // text.
        return assetInputStream != null ?
                readStream(assetInputStream) : null;

    }
}
