/*
 * Reads one shared photo back through the app's ContentResolver three ways: by plain stream, by a
 * typed asset descriptor and by query. Each must give the asset's bytes, the image/jpeg type, and
 * its name and size. A second test checks that an absent asset fails to open with its URI in the
 * message, while its query still yields a row but no size column.
 */
package com.fentanex.fruit.wallpapers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri apple = Uri.parse(Ui.PROVIDER + Ui.PHOTOS + "apple.jpg");
    private final Uri missing = Uri.parse(Ui.PROVIDER + Ui.PHOTOS + "plum.jpg");

    @Test
    public void servesTheSharedPhoto() throws Exception {
        byte[] photo = Ui.photoBytes("apple.jpg");
        assertArrayEquals(photo, Ui.readAll(resolver.openInputStream(apple)));
        assertArrayEquals(photo, Ui.readAll(resolver.openTypedAssetFileDescriptor(apple, "image/*", null).createInputStream()));
        assertEquals("image/jpeg", resolver.getType(apple));

        Cursor cursor = resolver.query(apple, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("apple.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(photo.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        // mime_type is looked up by its literal name, since OpenableColumns defines only
        // DISPLAY_NAME and SIZE.
        assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
        cursor.close();
    }

    @Test
    public void aMissingAssetCannotBeOpenedAndHasNoSize() {
        try {
            resolver.openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            assertEquals("Unable to open file " + missing, e.getMessage());
        }
        Cursor cursor = resolver.query(missing, null, null, null, null);
        // Checked before moveToFirst, since a column lookup needs no row.
        assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
        assertTrue(cursor.moveToFirst());
        cursor.close();
    }
}
