/*
 * Checks that SimpleLicenseMgr.initialize refuses a path that does not exist and a zip that holds
 * no licence data, each with its own error code, and that no instance is left behind afterwards.
 */
package com.garteren.liclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The licence check refuses a missing file and a file that is no licence. */
public class SimpleLicenseMgrTest {

    /**
     * Returns the code of the LicensingException that initialize throws; an accepted file fails
     * the test, and the return after fail is there only for the compiler.
     */
    private static int errorCode(String file) {
        try {
            SimpleLicenseMgr.initialize(file);
        } catch (LicensingException e) {
            return e.getErrorCode();
        }
        fail("licence accepted: " + file);
        return 0;
    }

    @Test
    public void missingFileAndForeignZipAreRefused() throws Exception {
        // Deleting the temp file and making a directory under its name gives an empty directory
        // with a fresh name.
        File dir = File.createTempFile("lic", "");
        dir.delete();
        dir.mkdirs();
        assertEquals(Constants.LIC_FILE_ERROR, errorCode(new File(dir, "license.ptv").getPath()));

        File zip = new File(dir, "bad.ptv");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("licence.enc"));
            out.write("infoID=no licence id in front\n".getBytes("ISO-8859-1"));
        }
        assertEquals(Constants.LIC_INVALID_LICDATA, errorCode(zip.getPath()));
        assertEquals(null, SimpleLicenseMgr.getInstance());
    }
}
