package com.lornevex.android.apps.lifering.photoeditor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Photo references: a file URI and the plain path of the same photo are one photo. */
public class PathMatcherTest {

    @Test
    public void aFileUriMatchesThePathOfAPhotoWithAPlusInItsName() {
        assertEquals(1, PathMatcher.indexOfDuplicate("file:///sdcard/DCIM/a+b.jpg", "", null,
                "/sdcard/DCIM/a+b.jpg", ""));
    }
}
