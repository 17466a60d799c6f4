/*
 * Reads the Version and Build attributes from the manifest at this class's code source location,
 * once during class initialisation, and exposes them joined as BUILD_VERSION; main prints that
 * value.
 */
package valrorel.eft.pointus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import valrorel.eft.common.log.EPSLogger;

public final class Version {

    private final static EPSLogger log = EPSLogger.getEPSLogger(PointUSCore.class);

    public final static String BUILD_VERSION;

    static {
        // read the Version and Build attributes from the manifest of the containing jar
        String version = "undetermined";
        String build = "";
        try
        {
            ProtectionDomain pd = Version.class.getProtectionDomain();
            CodeSource cs = pd.getCodeSource();
            URL u = cs.getLocation();
            InputStream is = u.openStream();
            JarInputStream jis = new JarInputStream(is);
            Manifest m = jis.getManifest();
            jis.close();
            if(m!=null) {
                // getValue returns null for an absent attribute, and the concatenation below then
                // prints it as "null".
                build = m.getMainAttributes().getValue("Build");
                version = m.getMainAttributes().getValue("Version");
            }
        }
        catch (IOException e)
        {
            log.error("Failed to get version.", e);
        } finally {
            // Placed in finally so the final field is assigned on every path that reaches it;
            // after an IOException it is "undetermined " with a trailing space. Version A and
            // Build B give "A B".
            BUILD_VERSION = version + " " +build;
        }
    }

    private Version() {
    }

    public static void main(String ... args) {
        System.out.println(BUILD_VERSION);
    }
}
