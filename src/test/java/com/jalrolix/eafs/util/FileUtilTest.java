/*
 * Checks that FileUtil reads a file's exact bytes, deletes a whole tree, and empties a directory
 * while keeping it.
 */
package com.jalrolix.eafs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheBytesOfAFile() throws Throwable {
	// The values 0 and -1 are included so that zero and high-bit bytes must come back unchanged.
	byte[] bytes = { 1, 2, 3, 0, -1 };
	File file = folder.newFile("data.bin");
	Files.write(file.toPath(), bytes);
	assertArrayEquals(bytes, FileUtil.fileToBytes(file.getPath()));
    }

    @Test
    public void deletesATreeAndEmptiesADirectoryButKeepsIt() throws Throwable {
	File tree = tree("tree");
	FileUtil.delete(tree.getPath());
	assertFalse(tree.exists());

	File kept = tree("kept");
	FileUtil.emptyDirectory(kept.getPath());
	// The directory must still exist, because list() returns null rather than an empty array for a
	// missing one.
	assertEquals(0, kept.list().length);
    }

    /**
     * Builds top/top.txt and top/a/b/leaf.txt, so files at two depths and nested directories must
     * all be handled.
     */
    private File tree(String name) throws Exception {
	File top = folder.newFolder(name);
	File nested = new File(top, "a/b");
	nested.mkdirs();
	Files.write(new File(nested, "leaf.txt").toPath(), new byte[] { 1 });
	Files.write(new File(top, "top.txt").toPath(), new byte[] { 2 });
	return top;
    }
}
