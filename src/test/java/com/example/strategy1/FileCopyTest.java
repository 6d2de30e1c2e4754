/*
 * Checks that FileCopy copies a whole tree, nested folders included, into a destination whose
 * parent folders do not exist yet, and that the source is left as it was.
 */
package com.example.strategy1;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCopyTest {
	@Rule
	public TemporaryFolder _Folder = new TemporaryFolder();

	@Test
	public void startCopiesTheTreeWithItsFolders() throws Exception {
		Path from = _Folder.newFolder("from").toPath();
		Files.createDirectories(from.resolve("a/b"));
		Files.write(from.resolve("top.txt"), "上层".getBytes(StandardCharsets.UTF_8));
		Files.write(from.resolve("a/b/deep.txt"), "深层".getBytes(StandardCharsets.UTF_8));
		// Neither to nor to/copy exists, so start must create both.
		File to = new File(_Folder.getRoot(), "to/copy");

		// start must finish the copy before it returns, since the checks follow at once. The file
		// counts show that nothing extra was copied and that the source still has its two files.
		FileCopy.Instance(from.toString(), to.getPath()).start();

		assertEquals("上层", new String(Files.readAllBytes(to.toPath().resolve("top.txt")), StandardCharsets.UTF_8));
		assertEquals("深层", new String(Files.readAllBytes(to.toPath().resolve("a/b/deep.txt")), StandardCharsets.UTF_8));
		assertEquals(2, Files.walk(to.toPath()).filter(Files::isRegularFile).count());
		assertEquals(2, Files.walk(from).filter(Files::isRegularFile).count());
	}
}
