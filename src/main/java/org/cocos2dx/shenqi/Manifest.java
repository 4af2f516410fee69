/*
 * Holds the WRITE_MEDIA_STORAGE permission name as a constant that code can reference.
 */
package org.cocos2dx.shenqi;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String WRITE_MEDIA_STORAGE="android.permission.WRITE_MEDIA_STORAGE";
    }
}
