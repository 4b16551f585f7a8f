/*
 * Constant group limits, exposed as static fields and through one shared INSTANCE, since the
 * private constructor blocks other instances.
 */
package com.cymevio.android.domain.model;

public final class GroupConstants {

    public static final int $stable = 0;

    public static final GroupConstants INSTANCE = new GroupConstants();

    public static final int MAX_GROUP_MEMBERS = 32;

    /**
     * 512 × 1024 = 524288 bytes, computed in long arithmetic.
     */
    public static final long MAX_GROUP_FILE_BYTES = 512L * 1024L;

    public static final long MIGRATION_EPOCH_FROM_BIRTH = -1L;

    private GroupConstants() {
    }
}
