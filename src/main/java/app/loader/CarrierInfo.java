/*
 * Resolves the carrier name and code from three sources in turn: a configured mapping read by
 * reflection from a static field, then the live network operator, then the SIM operator.
 * CarrierInfo is a lazily created singleton whose constructor loads both cached values from Prefs,
 * so getCarrierName and getCarrierCode compare fresh readings against what an earlier run stored.
 * It also wraps the device id and line-1 number lookups so that a failure returns null. The nested
 * SimOperatorInfo singleton reads per-slot SIM and network values once, through reflective
 * per-slot TelephonyManager methods, and flags a dual-SIM device from a comma in the network
 * operator string.
 */
package app.loader;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/// This class helps with getting different carrier/subscriber dependent information, such as carrier/network name or code etc.
public final class CarrierInfo
{
    /**
     * Created on the first getInstance call that passes a non-null context, inside a block locked
     * on the class.
     */
    private static CarrierInfo instance = null;

    private Context context = null;
    public TelephonyManager telephonyManager = null;

    /**
     * Last known carrier code, kept in step with its preference key; an empty string means no code
     * is known.
     */
    private String carrierCode = null;
    /**
     * Last known carrier name; getCarrierName writes it to its preference only on the SIM-name and
     * no-name branches.
     */
    private String carrierName = null;

    private CarrierInfo(Context applicationContext)
    {
        context = applicationContext;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The empty-string default passed to Prefs.get is what the getters later treat as "nothing
        // cached".
        carrierCode = (String) Prefs.get("lf.de.carrier_code_tel", "", String.class);
        carrierName = (String) Prefs.get("lf.de.carrier_name_tel", "", String.class);
    }

    /**
     * A null context before the instance exists returns null and leaves instance unset, so a later
     * call with a context can still create it; once created, the argument is ignored.
     */
    public static CarrierInfo getInstance(Context applicationContext)
    {

        if (instance == null)
        {
            synchronized (CarrierInfo.class)
            {
                if (instance == null)
                {
                    if (applicationContext != null)
                    {
                        instance = new CarrierInfo(applicationContext);
                    }
                }
            }
        }

        return instance;
    }


    /// Returns a string with carrier/network name.
    /// Sometimes it can be the network name and sometimes it can become the sim card name.
    public final String getCarrierName()
        throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException
    {
        // A non-null mapping overrides every telephony reading and leaves carrierName untouched;
        // reflection failures surface as the declared checked exceptions.
        CarrierMappingStore.Mapping configuredMapping = (CarrierMappingStore.Mapping) ClassLoaderAccess.loadClass("o.\ufb88").getField("\u02cf").get(null);
        if (configuredMapping != null)
        {
            return configuredMapping.networkName;
        }

        String networkName = telephonyManager.getNetworkOperatorName();

        // Return network name if available.
        if ((networkName != null) && !networkName.isEmpty())
        {
            // A differing live network name replaces only the in-memory value; no preference write
            // happens on this branch.
            if (! networkName.equals(carrierName))
            {
                carrierName = networkName;
            }
        }
        else
        {
            // Return sim card operator name if available.
            networkName = telephonyManager.getSimOperatorName();
            if ((networkName != null) && !networkName.isEmpty())
            {

                // A cached name wins over the SIM name: with "A" cached and the SIM reporting "B",
                // "A" is returned.
                if (carrierName.isEmpty())
                {
                    carrierName = networkName;
                    Prefs.put("lf.de.carrier_name_tel", carrierName);
                }

            }
            else
            {
                // With neither a network nor a SIM name, a cached name is cleared and the empty
                // value stored.
                if (!carrierName.isEmpty())
                {
                    carrierName = "";
                    Prefs.put("lf.de.carrier_name_tel", carrierName);
                }
            }
        }

        return carrierName;
    }

    /// Returns the network operator code, cut to 5 characters when longer than 6.
    private String getNetworkOperatorCode()
    {
        String networkString = telephonyManager.getNetworkOperator();

        if ((networkString != null) && !networkString.isEmpty())
        {
            // The value may hold several comma-separated operator codes; the first one is used
            String[] operatorCodes = networkString.split(",");
            String normalizedNetworkString = operatorCodes[0];
            // Only the part before the first comma is kept, so "310260,311480" becomes "310260";
            // longer than 6 keeps 5 characters, e.g. "3102601" gives "31026".
            if (normalizedNetworkString.length() > 6)
            {
                return normalizedNetworkString.substring(0, 5);
            }

            // Lengths 5 and 6 pass through unchanged; 4 or fewer give the empty string, e.g.
            // "1234" returns "".
            if (normalizedNetworkString.length() > 4)
            {
                return normalizedNetworkString;
            }
        }
        return "";
    }

    /// Returns a string with carrier/network code.
    /// Sometimes it can be the network code and sometimes it can become the sim card code.
    public final String getCarrierCode()
        throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException
    {
        String normalizedNetworkCode;

        CarrierMappingStore.Mapping configuredMapping = (CarrierMappingStore.Mapping) ClassLoaderAccess.loadClass("o.\ufb88").getField("\u02cf").get(null);
        if (configuredMapping != null)
        {
            return configuredMapping.networkType;
        }

        // Clean network code.
        normalizedNetworkCode = getNetworkOperatorCode();

        // Return network code if available.
        if (normalizedNetworkCode.isEmpty())
        {
            // Return sim card operator code if available.
            normalizedNetworkCode = telephonyManager.getSimOperator();

            // Reached only when the network code is empty; a SIM code is stored only if nothing
            // was cached, so a cached "310260" stays even when the SIM reports "311480".
            if ((normalizedNetworkCode != null) && ! normalizedNetworkCode.isEmpty())
            {

                // Found SIM:
                // Assign it to previous carrier code if it was empty.
                if (carrierCode.isEmpty())
                {
                    carrierCode = normalizedNetworkCode;
                    Prefs.put("lf.de.carrier_code_tel", carrierCode);
                }

            }
            else
            {

                // No SIM:
                // Clear previous known carrier code.
                if (! carrierCode.isEmpty())
                {
                    carrierCode = "";
                    Prefs.put("lf.de.carrier_code_tel", carrierCode);
                }
            }
        }
        else
        {
            // Carrier code does not match previous code.
            if (! normalizedNetworkCode.equals(carrierCode))
            {
                // Save and apply new carrier's code.
                carrierCode = normalizedNetworkCode;
                // Unlike the SIM branch, a differing live network code always replaces the cached
                // code and is persisted.
                Prefs.put("lf.de.carrier_code_tel", carrierCode);
            }
        }

        return carrierCode;
    }

    /**
     * Any exception from TelephonyManager, such as a SecurityException when the phone-state
     * permission is missing, becomes null.
     */
    public final String getDeviceId()
    { try
        {
            return telephonyManager.getDeviceId();
        }
        catch (Exception ex)
        {
            return null;
        }
    }


    /**
     * Failures are handled as in getDeviceId: any exception gives null.
     */
    public final String getLine1Number()
    {
        try
        {
            return telephonyManager.getLine1Number();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Filled once on the first getInstance call; later calls return the same object without
     * reading the device again.
     */
    public static class SimOperatorInfo
    {
        private static SimOperatorInfo instance = null;
        public String simOperatorSlot1;
        public String networkOperatorSlot1;
        public String simNameSlot1;
        public String networkNameSlot1;
        private boolean dualSim;
        private String simOperatorSlot0;
        private String networkOperatorSlot0;
        private String simNameSlot0;
        private String networkNameSlot0;


        private SimOperatorInfo()
        {
            dualSim = false;
        }

        /**
         * Only the slot 1 fields and the dual-SIM flag are checked, so values reported for slot 0
         * alone give false.
         */
        public final boolean hasAnyOperator()
        {
            return simOperatorSlot1 != null || networkOperatorSlot1 != null || simNameSlot1 != null || networkNameSlot1 != null || dualSim;
        }


        // synchronized, so no caller sees the instance before its slots are read
        public static synchronized SimOperatorInfo getInstance(Context appContext)
        {
            if (instance == null)
            {
                synchronized (SimOperatorInfo.class)
                {
                    if (instance == null)
                    {
                        instance = new SimOperatorInfo();
                        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

                        telephonyManager.getNetworkType();
                        // Each value pair is seeded here and then overwritten by
                        // readGeminiOperator, which returns null whenever the per-slot method
                        // can't be found or invoked.
                        instance.simOperatorSlot0 = telephonyManager.getSimOperator();
                        instance.simOperatorSlot1 = null;
                        try
                        {
                            instance.simOperatorSlot0 = readGeminiOperator(appContext, "getSimOperatorGemini", 0);
                            instance.simOperatorSlot1 = readGeminiOperator(appContext, "getSimOperatorGemini", 1);
                        }
                        catch (GeminiException ge)
                        {
                            ge.printStackTrace();
                        }

                        instance.simNameSlot0 = telephonyManager.getSimOperator();
                        instance.simNameSlot1 = null;
                        try
                        {
                            instance.simNameSlot0 = readGeminiOperator(appContext, "getSimOperatorNameGemini", 0);
                            instance.simNameSlot1 = readGeminiOperator(appContext, "getSimOperatorNameGemini", 1);
                        }
                        catch (GeminiException e)
                        {
                            e.printStackTrace();
                        }

                        instance.networkOperatorSlot0 = telephonyManager.getSimOperator();
                        instance.networkOperatorSlot1 = null;
                        try
                        {
                            instance.networkOperatorSlot0 = readGeminiOperator(appContext, "getNetworkOperatorGemini", 0);
                            instance.networkOperatorSlot1 = readGeminiOperator(appContext, "getNetworkOperatorGemini", 1);
                        }
                        catch (GeminiException geminiException)
                        {
                            geminiException.printStackTrace();
                        }

                        instance.networkNameSlot0 = telephonyManager.getSimOperator();
                        instance.networkNameSlot1 = null;
                        try
                        {
                            instance.networkNameSlot0 = readGeminiOperator(appContext, "getNetworkOperatorNameGemini", 0);
                            instance.networkNameSlot1 = readGeminiOperator(appContext, "getNetworkOperatorNameGemini", 1);
                        }
                        catch (GeminiException e)
                        {
                        }

                        String networkOperator = telephonyManager.getNetworkOperator();
                        // A comma means several operator codes, e.g. "310260,311480" splits into 2
                        // parts and sets dualSim.
                        if (networkOperator != null && networkOperator.split(",").length > 1)
                        {
                            instance.dualSim = true;
                        }
                    }
                }
            }
            return instance;
        }

        /**
         * Looks up a public method with this name and one int parameter on the telephony service's
         * runtime class and calls it with slot; the result's toString is returned, and any failure
         * or a null result gives null.
         */
        private static String readGeminiOperator(Context context, String name, int slot)
            throws GeminiException
        {
            String result = null;
            Object tManager = context.getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                Class tManagerClass = Class.forName(tManager.getClass().getName());
                Method m = tManagerClass.getMethod(name, Integer.TYPE);
                Object value = m.invoke(tManager, slot);
                if (value != null)
                {
                    result = value.toString();
                }
            }
            catch (Exception e)
            {
            }

            return result;
        }

        /**
         * Declared by readGeminiOperator and caught around each pair of reads in getInstance.
         */
        static final class GeminiException extends Exception
        {
        }
    }
}
