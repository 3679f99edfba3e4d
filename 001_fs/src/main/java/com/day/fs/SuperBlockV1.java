package com.day.fs;

import java.io.IOException;

/**
 * This class represents a volumes super block. It is located in block 0
 * of every volume.
 *
 */
final class SuperBlockV1 extends SuperBlock {

  /**
   * Version 0 files have no version field, so this is the number load reports for new volumes.
   */
  static private final int VERSION_V1 = 1;

  /** offset of version number */
  static private final int OFS_VERSION_V1 = 0;

  /** offset of volume size */
  static private final int OFS_SIZE_V1 = 4;

  /** offst of number of blocks allocated so far */
  static private final int OFS_BLOCKS_V1 = 8;

  /** offset of next free block list */
  static private final int OFS_NEXT_V1 = 12;

  /** offset of free block list */
  static private final int OFS_FREE_BLOCKS_V1 = 16;

  /**
   * Version sits at offset 0, which pushes every base field 4 bytes further in.
   */
  private int ofs_version = OFS_VERSION_V1;

  SuperBlockV1(FileSystem fs) {
    super(fs);
    ofs_size = OFS_SIZE_V1;
    ofs_blocks = OFS_BLOCKS_V1;
    ofs_next = OFS_NEXT_V1;
    ofs_free_blocks = OFS_FREE_BLOCKS_V1;
  }

    /**
     * {@inheritDoc}
     */
    void init() {
        super.init();
        // init has already set dirty, so the first sync writes this version.
        setVersion(VERSION_V1);
    }

    /**
     * {@inheritDoc}
     */
  void load() throws IOException {
    super.load();
    // The high byte holds MAGIC. Masking it off leaves the version, so 0xff000001 gives 1.
    setVersion(getHeader().getInt(ofs_version) & MAGIC_INT_MASK);
  }

    /**
     * {@inheritDoc}
     */
    protected void store() throws IOException {
        // Must come before super.store. That is where block 0 is flushed, and a later setInt would
        // not reach the disk.
        getHeader().setInt(ofs_version, getVersion() | MAGIC_INT);
        super.store();
    }
}
