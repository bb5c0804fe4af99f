// Stand-in for the Baidu face SDK companion library's ConfigUtils (not served anywhere): keeps
// SingleBaseConfig as JSON in the app's files.
package com.example.settinglibrary.utils;

import android.content.Context;

import com.example.settinglibrary.model.SingleBaseConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigUtils {
    private static File configFile;

    public static boolean isConfigExit(Context context) {
        configFile = new File(context.getFilesDir(), "faceConfig.json");
        return configFile.exists();
    }

    /**
     * Reads the file; when it is missing or unreadable, writes the defaults and returns false.
     */
    public static boolean initConfig() {
        try {
            String json = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
            SingleBaseConfig config = new Gson().fromJson(json, SingleBaseConfig.class);
            if (config != null) {
                SingleBaseConfig.setBaseConfig(config);
                return true;
            }
        } catch (Exception e) {
            // defaults below
        }
        SingleBaseConfig.setBaseConfig(new SingleBaseConfig());
        modityJson();
        return false;
    }

    public static boolean modityJson() {
        try {
            Files.write(configFile.toPath(), new Gson().toJson(SingleBaseConfig.getBaseConfig()).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
