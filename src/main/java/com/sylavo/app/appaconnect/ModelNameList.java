package com.sylavo.app.appaconnect;

/**
 * Default model names, indexed by the model ID that the meter reports in its information reply.
 * Each name follows the APPADMMModule class that APPADMMModule.newInstance picks for the ID, so
 * the array reaches up to the highest ID there (9984). IDs without a module class have no name.
 */
public class ModelNameList {

    public static final String[] MODEL_NAME_LIST = new String[9984 + 1];

    static {
        MODEL_NAME_LIST[2] = "150B";
        MODEL_NAME_LIST[4] = "506B";
        MODEL_NAME_LIST[6] = "506B";
        MODEL_NAME_LIST[1536] = "506B";
        for (int modelID : new int[]{9, 10, 11, 12, 13, 14, 15, 20, 28}) {
            MODEL_NAME_LIST[modelID] = "AP001";
        }
        MODEL_NAME_LIST[23] = "AP0112";
        MODEL_NAME_LIST[29] = "DI1002";
        MODEL_NAME_LIST[30] = "DM7002";
        MODEL_NAME_LIST[9984] = "AP6001";
    }
}
