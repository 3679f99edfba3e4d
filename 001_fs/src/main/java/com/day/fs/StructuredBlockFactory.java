package com.day.fs;

import java.io.IOException;

/**
 * This abstract class creates data structure instances designed to match
 * the volumes version.
 *
 */
abstract class StructuredBlockFactory {

  /** Latest volume format version */
  public static final int LATEST_VERSION = 1;

  /**
   * Creates a StructuredBlockFactory that creates structures
   * compatible with the latest volume format version.
   * @return the latest version StructuredBlockFactory.
   */
  static StructuredBlockFactory createLatestVersionFactory() {
    // LATEST_VERSION must have a matching case in createFactory, or this throws.
    return createFactory(LATEST_VERSION);
  }

  /**
   * Creates a StructuredBlockFactory that is compatible with the
   * specified volume format version.
   * @param version The volume format version to use.
   * @return The StructuredBlockFactory that matches that version.
   */
  static StructuredBlockFactory createFactory(int version) {
    // Unknown versions throw an unchecked IllegalArgumentException, not an IOException.
    switch(version) {
      // Version 0 uses the base Inode and SuperBlock. These keep no modification time in the inode
      // header and no version field in block 0.
      case 0: return new Version0();
      case 1: return new Version1();
      default:
        throw new IllegalArgumentException(
            "Unsupported Version Number " + version);
    }
  }

  /**
   * The returned superblock has no header yet. init or load must run before store or sync.
   */
  abstract SuperBlock createSuperBlock(FileSystem fs);

  abstract Inode createInode(FileSystem fs, int number)
      throws IOException;

  abstract Inode createInode(FileSystem fs, Block header)
      throws IOException;

  abstract Inode createInode(FileSystem fs, Block header, int type)
      throws IOException;

  /**
   * {@link StructuredBlockFactory} for version 0 volume formats.
   */
  static class Version0 extends StructuredBlockFactory {

    SuperBlock createSuperBlock(FileSystem fs) {
      return new SuperBlock(fs);
    }

    Inode createInode(FileSystem fs, int number)
        throws IOException {
      return new Inode(fs, number);
    }

    Inode createInode(FileSystem fs, Block header)
        throws IOException {
      return new Inode(fs, header);
    }

    Inode createInode(FileSystem fs, Block header, int type)
        throws IOException {
      return new Inode(fs, header, type);
    }
  }

  /**
   * {@link StructuredBlockFactory} for version 1 volume formats (latest)
   */
  static class Version1 extends StructuredBlockFactory {

    /**
     * SuperBlockV1 stores the version number with a magic byte in block 0 and moves the other
     * fields up by 4 bytes.
     */
    SuperBlock createSuperBlock(FileSystem fs) {
      return new SuperBlockV1(fs);
    }

    Inode createInode(FileSystem fs, int number)
        throws IOException {
      return new InodeV1(fs, number);
    }

    Inode createInode(FileSystem fs, Block header)
        throws IOException {
      return new InodeV1(fs, header);
    }

    Inode createInode(FileSystem fs, Block header, int type)
        throws IOException {
      return new InodeV1(fs, header, type);
    }
  }
}
