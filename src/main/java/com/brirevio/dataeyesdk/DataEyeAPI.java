package com.brirevio.dataeyesdk;

import android.content.Context;

import o.DataEyeEngine;

public class DataEyeAPI
{
    private static DataEyeAPI instance = null;

    private final Context context;
    private final DataEyeEngine engine;

    /**
     * Only the first call's arguments take effect. Later calls return the same instance whatever
     * context, hash or code they pass.
     */
    public static DataEyeAPI getInstance(final Context context, final String hash, final String uniqueCode)
    {
        if (instance == null)
        {
            // The second null check inside the lock stops two racing first calls from each
            // building an instance.
            synchronized (DataEyeAPI.class)
            {
                if (instance == null)
                {
                    instance = new DataEyeAPI(context, hash, uniqueCode);
                }
            }
        }
        return instance;
    }

    /**
     * Data Eye library parameters set
     */
    public final static class Parameters
    {
        public int intValue1;
        public int intValue2;
        public int intValue3;
        public String stringValue1;
        public String stringValue2;
        public String stringValue3;
        public String stringValue4;
        public String stringValue5;
        public String stringValue6;
        public String stringValue7;
        public String stringValue8;
    }

    /**
     * Data Eye library callback interface
     */
    public interface DataEyeCallback
    {
        /**
         * Called when the service is started.
         */
        void OnServiceStarted();

        /**
         * Called when the service is stopped.
         */
        void OnServiceStopped();

        /**
         * Called when the service is canceled.
         */
        void OnServiceCanceled();

        /**
         * Called when the data list is updated.
         *
         * @param time        elapsed time
         * @param recordCount number of records
         */
        void OnDataListUpdated(int time, int recordCount);

        /**
         * Called when an error occurred.
         *
         * @param e the exception instance containing the error description
         */
        void OnError(Exception e);

        /**
         * Called when an event occurred. Notifies application of some library events.
         *
         * @param eventId the identifier of the event
         */
        void OnEvent(int eventId);
    }

    /**
     * Completion callback that is notified of an operation's result
     */
    public interface CompletionCallback
    {
        /**
         * Called when the operation is completed, successfully or not.
         *
         * @param code    result code
         * @param message message according the {@code code} argument
         */
        void onComplete(int code, String message);
    }

    /**
     * Here hash arrives as appId and uniqueCode as appKey.
     */
    private DataEyeAPI(Context context, String appId, String appKey)
    {
        this.context = context;
        // The engine is initialised and VpnManager configured before the engine is created. This
        // runs once per process because only getInstance calls this constructor.
        DataEyeEngine.init(this.context);
        VpnManager.configure(this.context, appId, appKey);

        engine = DataEyeEngine.create(this.context);
    }
}
