package cc.cccc5678.kefu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {

    @Test
    public void servesTheUpdateReadOnlyThroughTheRegisteredProvider() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = Uri.parse("content://cc.cccc5678.kefu.apk/update.apk");
        File apk = ApkProvider.apkFile(ctx);
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(uri));

        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        assertEquals("application/vnd.android.package-archive", cr.getType(uri));
        try (InputStream in = cr.openInputStream(uri)) {
            assertEquals(4, in.readAllBytes().length);
        }
        for (String mode : new String[]{"w", "rw", "rwt"})
            assertThrows(FileNotFoundException.class, () -> cr.openFileDescriptor(uri, mode));
    }
}
