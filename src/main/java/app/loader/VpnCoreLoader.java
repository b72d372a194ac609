/*
 * Loads a named class from a core jar in the app's files directory, preparing that jar and its
 * native library first. On first run both come out of the bundled core.dat asset; on later runs a
 * staged corenew.dat from CoreUpdateTask replaces core.jar. Every entry in the jar must be signed
 * by one certificate whose MD5 fingerprint is one of two fixed values. Only then is its magic line
 * read and a CoreClassLoader built over it. All loading state is static, so the class and loader
 * are set up once per process, and the first constructor also starts the hourly update check.
 */
package app.loader;

import android.content.Context;
import android.os.Build;

import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Loads the VPN core classes from the core.jar file using a PathClassLoader, and schedules
 * a periodic check for core updates.
 */
public class VpnCoreLoader
{
    /**
     * Cached result of loadCoreClass. It stays null while loading fails, so each later call tries
     * again.
     */
    protected static Class <?> coreClass = null;
    /**
     * CoreUpdateTask reads this from the instance that scheduled it, and the task stops early when
     * it is null.
     */
    protected Context context = null;

    // time when we first check for core update
    static long firstCheckTime = -1;

    /**
     * Null until a verified jar has been prepared. While it is null, loadCoreClass first tries the
     * app's own classes.
     */
    private static CoreClassLoader coreLoader = null;

    private static ScheduledExecutorService updateScheduler;

    // magic string of the installed core image
    static String coreMagic = null;

    /**
     * constructor, loads the core class if needed and schedules the core update check
     *
     * @param context
     */
    public VpnCoreLoader(Context context)
    {
        this.context = context;

        if (coreClass == null)
        {
            coreClass = loadCoreClass(context, "com.brirevio.vpn.xy");
        }

        if (updateScheduler == null)
        {
            // The first run is after 2 minutes, then every 60 minutes. The task holds the first
            // instance, and therefore its context.
            updateScheduler = Executors.newSingleThreadScheduledExecutor();
            updateScheduler.scheduleAtFixedRate(new CoreUpdateTask(this),
                    2, 60, TimeUnit.MINUTES);
        }
    }

    public static Class <?> getCoreClass(Context context)
    {
        // load the core class the first time we are called, and load it only once
        if (coreClass == null)
        {
            // The second null test inside the lock stops a second load when two threads pass the
            // first test together.
            synchronized (VpnCoreLoader.class)
            {
                if (coreClass == null)
                {
                    coreClass = loadCoreClass(context, "com.brirevio.vpn.xy");
                }
            }
        }

        return coreClass;
    }

    /**
     * Verify that the entries of the core jar file are signed and that the signing certificate
     * has one of the expected fingerprints.
     * We use minimal validation, based on the subset of JarFile code required to extract all
     * the jar entries and check their certificates.
     *
     * @param context
     * @return true if all of the jar entries are ok, false if there is a problem
     */
    private static boolean verifyCoreSignature(Context context)
    {
        // as we read through the jar file, each entry's signature (if any) is verified
        // for a JarEntry getCertificates will return null until the entry has been completely read
        // a security exception will be thrown if the content cannot be correctly verified
        JarFile jarFile = null;
        Certificate[] certs = null;

        try
        {
            // minimal buffer size for reading from jar file & validating
            byte[] buffer = new byte[8192];

            jarFile = new JarFile(context.getFilesDir() + "/core.jar");

            // read through all the jar entries
            Enumeration <JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory())
                {
                    // we don't need to include directories in the verification
                    continue;
                }
                if (entry.getName().startsWith("META-INF/"))
                {
                    // the manifest (which is everything under META-INF) can be changed,
                    // so don't check it
                    continue;
                }

                // grab the data and ignore it -- this forces the JarFile implementation to
                // verify this entry
                InputStream inputStream = jarFile.getInputStream(entry);
                while (inputStream.read(buffer, 0, buffer.length) != -1)
                {
                    // ignore
                }
                inputStream.close();

                // every entry must be signed, and by the same signer as the first entry
                Certificate[] entryCerts = entry.getCertificates();
                // An entry without certificates fails the whole check. The first signed entry's
                // certificates become the reference.
                if (entryCerts == null || entryCerts.length == 0)
                {
                    return false;
                }
                // Later entries need only contain the reference's first certificate, not the whole
                // reference set.
                if (certs == null)
                {
                    certs = entryCerts;
                }
                else if (!containsCertificate(entryCerts, certs[0]))
                {
                    return false;
                }
            }
        }
        catch (SecurityException e)
        {
            // invalid signature in one of the entries
            return false;
        }
        catch (Exception e)
        {
            // some other exception occurred
            return false;
        }
        finally
        {
            // just making sure the jar file is closed
            if (jarFile != null)
            {
                try
                {
                    jarFile.close();
                }
                catch (IOException e) { }
            }
        }

        // if the core isn't signed, fail
        if (certs == null || certs.length == 0)
        {
            return false;
        }

        // the jar file is signed by *someone* -- make sure it's one of the fingerprints we're expecting
        try
        {
            if (certs != null)
            {
                // The fingerprint is the MD5 of the first certificate's encoded form, written as
                // 32 uppercase hex digits.
                byte[] certData = certs[0].getEncoded();

                MessageDigest md5 = MessageDigest.getInstance("MD5");
                if (md5 != null)
                {
                    byte[] digest = md5.digest(certData);
                    StringBuilder hexString = new StringBuilder();
                    for (int i = 0; i < digest.length; i++)
                    {
                        // Adding 0x100 forces three hex digits, so substring(1, 3) keeps a leading
                        // zero: byte 0x0A gives "10a", then "0a". A negative byte such as -1
                        // becomes 255 after the mask, giving "ff".
                        hexString.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF))
                                .substring(1, 3));
                    }

                    String fingerprint = hexString.toString().toUpperCase();
                    if (fingerprint == null)
                    {
                        return false;
                    }
                    // Any other fingerprint, or a failure while computing the digest, ends in
                    // false.
                    if (fingerprint.equals("E990D8A87262B1154E73872CB425522E") ||
                            fingerprint.equals("AD433A0F453249460C043E525EFE2F06"))
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) { }

        return false;
    }

    /**
     * True when any non-null element of certs equals cert under Certificate.equals.
     */
    private static boolean containsCertificate(Certificate[] certs, Certificate cert)
    {
        for (Certificate c : certs)
        {
            if (c != null && c.equals(cert))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * load the core service and runtime classes using the PathClassLoader to load classes
     * from the core.jar file located in the app's files directory
     */
    public static Class <?> loadCoreClass(Context context, String coreClassName)
    {
        Class <?> cls = null;

        try
        {
            // Without a core loader, the class is first sought among the app's own classes.
            // Class.forName throws when it is not there, which leaves cls null.
            if (coreLoader == null)
            {
                cls = Class.forName(coreClassName);
            }
            else
            {
                cls = coreLoader.loadClass(coreClassName);
            }
        }
        catch (ClassNotFoundException e) { }

        if (cls == null)
        {
            // Preparation runs only while coreLoader is null; once it is set, a miss goes straight
            // to the loader below.
            if (coreLoader == null)
            {
                // Only an IOException from this block is swallowed. The SecurityException from a
                // failed signature check propagates to the caller and leaves coreLoader null, so
                // the next call repeats the preparation.
                try
                {
                    // check that we have the main core jar file in our files directory
                    File coreFile = context.getFileStreamPath("core.jar");

                    // and check the main library
                    File libraryDirBase = context.getDir("lib", 0);

                    // First install copies the core.dat asset to core.jar, then extracts the
                    // native library for the device's primary ABI from inside the jar into the
                    // app's lib directory.
                    if (!coreFile.exists())
                    {
                        InputStream assetIn = context.getAssets().open("core.dat");

                        OutputStream out = context.openFileOutput("core.jar",
                                Context.MODE_PRIVATE);

                        // a single read may return only part of a stream, so copy until its end
                        int size;
                        byte[] buffer = new byte[8192];
                        while ((size = assetIn.read(buffer)) != -1)
                        {
                            out.write(buffer, 0, size);
                        }

                        assetIn.close();
                        out.close();

                        JarFile jarFile = new JarFile(context.getFilesDir()
                                                      + "/core.jar");
                        // For the ABI "arm64-v8a" the entry read is lib/arm64-v8a/libdataeye.so.
                        // Build.CPU_ABI is used before API 21, and Build.SUPPORTED_ABIS[0] from
                        // API 21 on.
                        ZipEntry entry = jarFile.getEntry("lib/"
                                + (Build.VERSION.SDK_INT < 21 ? Build.CPU_ABI :
                                Build.SUPPORTED_ABIS[0]) + "/libdataeye.so");
                        InputStream libIn = jarFile.getInputStream(entry);
                        File libraryFile = new File(libraryDirBase
                                                    + "/libdataeye.so");
                        out = new FileOutputStream(libraryFile);

                        while ((size = libIn.read(buffer)) != -1)
                        {
                            out.write(buffer, 0, size);
                        }

                        libIn.close();
                        out.close();

                        jarFile.close();
                    }
                    else
                    {
                        // after download we may have a newer core
                        File newCoreFile = context.getFileStreamPath("corenew.dat");
                        // A staged download replaces core.jar by delete and rename. The library is
                        // then extracted again from the new jar, so the code and the native
                        // library come from the same core.
                        if (newCoreFile.exists())
                        {
                            coreFile.delete();
                            newCoreFile.renameTo(coreFile);

                            JarFile jarFile = new JarFile(context.getFilesDir()
                                                          + "/core.jar");
                            ZipEntry entry = jarFile.getEntry("lib/"
                                    + (Build.VERSION.SDK_INT < 21 ?
                                    Build.CPU_ABI : Build.SUPPORTED_ABIS[0])
                                    + "/libdataeye.so");
                            InputStream libIn = jarFile.getInputStream(entry);
                            File libraryFile = new File(libraryDirBase
                                                        + "/libdataeye.so");
                            OutputStream out =
                                    new FileOutputStream(libraryFile);

                            int size;
                            byte[] buffer = new byte[8192];
                            while ((size = libIn.read(buffer)) != -1)
                            {
                                out.write(buffer, 0, size);
                            }

                            libIn.close();
                            out.close();

                            jarFile.close();
                        }
                    }

                    // now make sure the main jar was signed correctly
                    if (!verifyCoreSignature(context))
                    {
                        // throw an exception so the wrapper thread exits
                        throw new SecurityException("invalid dataeye SDK");
                    }

                    // we can now open the core to access the magic string
                    JarFile jarFile = new JarFile(context.getFilesDir() + "/core.jar");
                    ZipEntry entry = jarFile.getEntry("magic.txt");
                    InputStream magicIn = jarFile.getInputStream(entry);
                    BufferedReader magicReader =
                            new BufferedReader(new InputStreamReader(magicIn));
                    coreMagic = magicReader.readLine().trim();
                    magicReader.close();

                    magicIn.close();
                    jarFile.close();

                    // and finally set up the class loader we will use to load the main
                    // core classes
                    String coreJarPath = context.getFilesDir() + "/core.jar";
                    // The native library search path is the lib directory written above. The app's
                    // own loader is kept as the fallback for classes the jar lacks.
                    coreLoader = new CoreClassLoader(coreJarPath,
                                                     libraryDirBase.getAbsolutePath(), context.getClassLoader());
                }
                catch (IOException e) { }
            }

            try
            {
                // If preparation failed, coreLoader is still null; the resulting exception is
                // swallowed and null is returned.
                cls = coreLoader.loadClass(coreClassName);
            }
            catch (Exception e) { }
        }

        return cls;
    }

    /**
     * special class loader class that handles classes from the core.jar file
     */
    static final class CoreClassLoader extends PathClassLoader
    {
        private ClassLoader parentLoader = null;

        public CoreClassLoader(String coreJarFile,
                               String librarySearchPath, ClassLoader parent)
        {
            // NOTE: we set the parent to the system classloader here; this way
            // if our core accesses any of the Android classes they will go
            // through the system classloader
            super(coreJarFile, librarySearchPath,
                    ClassLoader.getSystemClassLoader());
            this.parentLoader = parent;
        }

        /**
         * Lookup order is the system loader (as PathClassLoader's parent), then the core jar, then
         * the app's loader. A class present in both the jar and the app therefore resolves to the
         * jar's copy.
         */
        @Override
        public final Class <?> loadClass(String className) throws ClassNotFoundException
        {
            // if we can't find a class first in our core, check the host
            // (apk package) classloader
            Class <?> cls = null;

            // first load from here
            try
            {
                cls = super.loadClass(className);
            }
            catch (ClassNotFoundException e) { }

            // now load from the parent if we didn't find it in the core
            if (cls == null)
            {
                try
                {
                    cls = parentLoader.loadClass(className);
                }
                catch (ClassNotFoundException e) { }
            }

            if (cls == null)
            {
                // we can't find it
                throw new ClassNotFoundException(className);
            }

            return cls;
        }
    }
}
