/*
 * Each test builds a small folder tree in a temporary directory, starts the server from
 * stubs/AlfrescoStandIn.java as a separate Java process serving that directory on a free port, and
 * runs DeleteFolder.main against it with the same user and password. The outcome is judged only on
 * disk afterwards, by which files and directories still exist. The setup blocks until the server
 * prints its first line, so no test calls it before it listens, and the process is destroyed after
 * every test.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Delete_object_with_childrenTest {

	@Rule
	public TemporaryFolder repository = new TemporaryFolder();
	private Process standIn;
	private String port;

	@Before
	public void startStandIn() throws Exception {
		repository.newFolder("old", "sub", "deeper");
		repository.newFile("old/a.txt");
		repository.newFile("old/b.txt");
		repository.newFile("old/sub/c.txt");
		repository.newFile("old/sub/deeper/d.txt");
		repository.newFolder("keep");
		repository.newFile("keep/k.txt");
		repository.newFolder("with space");
		repository.newFile("with space/e.txt");
		// Port 0 makes the operating system choose a free port, and the socket is closed again so
		// the child process can bind the same number.
		ServerSocket socket = new ServerSocket(0);
		port = String.valueOf(socket.getLocalPort());
		socket.close();
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AlfrescoStandIn.java", port,
				repository.getRoot().getPath(), "admin", "secret").redirectErrorStream(true).start();
		// the stand-in says it is serving once it listens
		new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
	}

	@After
	public void stopStandIn() {
		standIn.destroy();
	}

	@Test
	public void deletesTheFolderWithAllItHolds() throws Exception {
		// The check on keep/k.txt shows that the delete stays inside the named folder.
		DeleteFolder.main(new String[] { "localhost", port, "admin", "secret", "/old" });
		assertFalse(new File(repository.getRoot(), "old").exists());
		assertTrue(new File(repository.getRoot(), "keep/k.txt").exists());
	}

	@Test
	public void aPathWithASpaceIsFound() throws Exception {
		// The space has to survive the connector's encoding of the path and the server's URL
		// decoding of it.
		DeleteFolder.main(new String[] { "localhost", port, "admin", "secret", "/with space" });
		assertFalse(new File(repository.getRoot(), "with space").exists());
	}

	@Test
	public void aPathThatIsNotThereThrowsAndDeletesNothing() throws Exception {
		assertFails("/nothere");
		assertTrue(new File(repository.getRoot(), "old/sub/deeper/d.txt").exists());
		assertTrue(new File(repository.getRoot(), "keep/k.txt").exists());
	}

	// the stand-in refuses to delete what is read-only, as the repository refuses an object the user may not delete
	@Test
	public void anObjectThatIsNotDeletedFailsTheRun() throws Exception {
		new File(repository.getRoot(), "old/sub").setWritable(false);
		assertFails("/old");
		assertTrue(new File(repository.getRoot(), "old/sub").exists());
		new File(repository.getRoot(), "keep").setWritable(false);
		assertFails("/keep");
		assertTrue(new File(repository.getRoot(), "keep").exists());
	}

	/**
	 * fail() throws an AssertionError, which is not an Exception, so it escapes the empty catch
	 * and fails the test whenever main returns normally.
	 */
	private void assertFails(String folder_path) {
		try {
			DeleteFolder.main(new String[] { "localhost", port, "admin", "secret", folder_path });
			fail();
		} catch (Exception expected) {
		}
	}
}
