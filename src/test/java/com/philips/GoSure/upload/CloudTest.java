/*
 * Checks the cloud layer without a network. DaoFactory reads its tables from a JSON file named by
 * the system property gosure.cloud.data, and clear removes that property after each test so a
 * later test starts with no data file. The second test checks the SMS code path before and after
 * acceptCode.
 */
package com.philips.GoSure.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.a.a.aa;
import com.a.a.f;
import com.orm.dao.DaoFactory;
import com.orm.dao.DbException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        System.clearProperty("gosure.cloud.data");
    }

    @Test
    public void readsOtaCheckFromDataFile() throws Exception {
        // With no property set, findAll must throw DbException; the AssertionError fires only if
        // it returns.
        try {
            DaoFactory.of(OtaCheck.class).findAll();
            throw new AssertionError("no data file set, yet read");
        } catch (DbException expected) {
        }
        File data = tmp.newFile("cloud.json");
        // OTACheck holds one row; the file gives FileInfo no rows.
        Files.write(data.toPath(), "{\"OTACheck\":[{\"version\":\"ABC\",\"fileUrl\":\"ABC.V1.6\"}],\"_File\":[]}".getBytes("UTF-8"));
        System.setProperty("gosure.cloud.data", data.getPath());
        List<OtaCheck> found = DaoFactory.of(OtaCheck.class).findAll();
        assertEquals(1, found.size());
        assertEquals("ABC", found.get(0).getVersion());
        assertEquals("ABC.V1.6", found.get(0).getFileUrl());
        assertEquals(0, DaoFactory.of(FileInfo.class).findAll().size());
    }

    @Test
    public void smsCodeRefusedUnlessSet() {
        // One-slot holder the lambda writes into, since a lambda can only capture effectively
        // final locals.
        final f[] answer = new f[1];
        aa.a("123456", "13800000000", e -> answer[0] = e);
        assertEquals(603, answer[0].a());
        aa.acceptCode("13800000000", "123456");
        // The second call overwrites answer[0], so the null checked next comes from it and not
        // from the first call.
        aa.a("123456", "13800000000", e -> answer[0] = e);
        assertNull(answer[0]);
    }
}
