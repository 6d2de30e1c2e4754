/*
 * Tests EasyDataManager's three ways of getting data against a GuideApiStub HTTP server started
 * once for the class: in the calling thread, through an EasyDataUser's callbacks, and through JSON
 * create, progress and cancel requests. It also tests EasyDataTask's move from a background thread
 * to the main looper. Raw ServerSocket responders that hold back half a body keep a net task
 * running, so its wait answers and its cancelling can be observed. Files live in a per-test
 * TemporaryFolder. Every polling loop sleeps 20 ms between polls and fails after about 10 s.
 */
package com.example.easydataapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import server.GuideApiStub;

@RunWith(RobolectricTestRunner.class)
public class EasyDataManagerTest {
	private static HttpServer _Server;
	private static String _sBase;

	@Rule
	public TemporaryFolder _Folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and _sBase is built from the port actually
		// bound. The data folder is resolved against the working directory.
		_Server = GuideApiStub.start(0, "stubs/guideapi/data");
		_sBase = "http://127.0.0.1:" + _Server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		_Server.stop(0);
	}

	private final EasyDataManager _Manager = EasyDataManager.getInstance();

	/**
	 * Writes UTF-8 text into a new file in this test's temporary folder; newFile throws if the
	 * test has already made a file of that name.
	 */
	private File file(String name, String text) throws Exception {
		File file = _Folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private JSONObject request(String json) throws Exception {
		// Parses the string that requestByJson returns, so a test that expects no answer at all
		// calls requestByJson directly instead, as the create without a datatype does.
		return new JSONObject(_Manager.requestByJson(json));
	}

	/**
	 * Returns the first answer that is not wait, which can be complete or notask. The deadline is
	 * checked before each poll. The request is built by concatenation, so dataname and datatype
	 * must not contain quotes.
	 */
	private JSONObject progressUntilDone(String dataname, String datatype) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		JSONObject answer;
		do {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			answer = request("{\"type\":\"progress\",\"userid\":7,\"dataname\":\"" + dataname + "\",\"datatype\":\"" + datatype + "\"}");
		} while (answer.getString("type").equals(AnswerToUser.ANSWERTOUSERTYPE_WAIT));
		return answer;
	}

	@Test
	public void getInThisThreadGetsEachTypeAndSkipsDataThatIsNotUseful() throws Exception {
		EasyData net = EasyData.createNetEasyData("net", 1, _sBase + "/open/news/details.json?id=4");
		_Manager.getInThisThread(net);
		assertTrue(net.hasget());
		assertEquals("副本入门攻略", new JSONObject(net.getStringData()).getString("title"));

		String folder = _Folder.getRoot() + "/saved";
		// The saved folder does not exist yet, so the netandsave path must create it for the byte
		// comparison below to pass.
		EasyData saved = EasyData.createNetAndSaveEasyData("image", 1, _sBase + "/x/map.jpg", folder, "map.jpg");
		_Manager.getInThisThread(saved);
		byte[] image = Files.readAllBytes(Paths.get("stubs/guideapi/data/images/map.jpg"));
		assertEquals(100, saved.getDownScale());
		try (InputStream in = saved.get()) {
			assertArrayEquals(image, in.readAllBytes());
		}
		// Expects getStringData to give the same bytes decoded as UTF-8, even for image data.
		assertEquals(new String(image, StandardCharsets.UTF_8), saved.getStringData());

		File text = file("local.txt", "本地文本");
		EasyData local = EasyData.createLocalEasyData("local", 1, text.getParent(), text.getName());
		_Manager.getInThisThread(local);
		assertEquals("本地文本", local.getStringData());

		// A local file that is absent, and a net EasyData built with no url, must both leave
		// hasget false without getInThisThread throwing.
		EasyData missing = EasyData.createLocalEasyData("missing", 1, text.getParent(), "none.txt");
		_Manager.getInThisThread(missing);
		assertFalse(missing.hasget());
		EasyData useless = new EasyData(EasyData.GETTYPE_NET, "nourl", 1);
		_Manager.getInThisThread(useless);
		assertFalse(useless.hasget());
	}

	@Test
	public void getByCallbackEndsInTheUsersSuccessOrFailCallback() throws Exception {
		// The latch waits for exactly two callbacks, from good and bad, which share one user. The
		// third request has no user and is only started. result[0] receives the success text and
		// result[1] the fail info.
		final String[] result = new String[2];
		final CountDownLatch done = new CountDownLatch(2);
		EasyDataUser user = new EasyDataUser() {
			public int getHashcode() {
				return 0;
			}

			public void setHashcode(int hashcode) {
			}

			public void successcallback(EasyData data) {
				result[0] = data.getStringData();
				done.countDown();
			}

			public void failcallback(String info) {
				result[1] = info;
				done.countDown();
			}
		};
		// The callback parameter makes the server put the JSON in place of $data, so the success
		// text starts with fun(. The id=99 request is expected to fail and reach failcallback.
		EasyData good = EasyData.createNetEasyData("good", 1, _sBase + "/open/zt/block.json?id=41&callback=fun($data)");
		good.setUser(user);
		EasyData bad = EasyData.createNetEasyData("bad", 1, _sBase + "/open/news/details.json?id=99");
		bad.setUser(user);
		_Manager.getByCallback(good);
		_Manager.getByCallback(bad);
		_Manager.getByCallback(EasyData.createNetEasyData("nouser", 1, _sBase + "/open/zt/block.json?id=41"));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(result[0].startsWith("fun({\"data\":[{\"ID\":6,"));
		assertEquals("has doget,but has not get the data", result[1]);
	}

	@Test
	public void easyDataTaskGetsOffTheMainThreadAndPostsOnIt() throws Exception {
		// threads[0] records the thread of doInbackground and threads[1] that of onPostExecute;
		// posted[0] holds the delivered result.
		final Thread[] threads = new Thread[2];
		final EasyData[] posted = new EasyData[1];
		File text = file("task.txt", "task text");
		EasyData data = EasyData.createLocalEasyData("task", 1, text.getParent(), text.getName());
		// The override calls super, so the real loading still runs while the thread is recorded.
		new EasyDataTask() {
			@Override
			public EasyData doInbackground() {
				threads[0] = Thread.currentThread();
				return super.doInbackground();
			}

			@Override
			public void onPostExecute(EasyData result) {
				threads[1] = Thread.currentThread();
				posted[0] = result;
			}
		}.start(data);
		long end = System.currentTimeMillis() + 10000;
		// Work posted to the main looper runs here only when the test idles it. The loop therefore
		// idles and sleeps until a result arrives or 10 s pass.
		while (posted[0] == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals("task text", posted[0].getStringData());
		assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
		assertEquals(Looper.getMainLooper().getThread(), threads[1]);

		EasyData cancelled = EasyData.createLocalEasyData("cancelled", 1, text.getParent(), text.getName());
		// The data is cancelled before start. After 300 ms and one idle, no result may have been
		// posted; this shows absence only within that window.
		cancelled.cancel();
		posted[0] = null;
		new EasyDataTask() {
			@Override
			public void onPostExecute(EasyData result) {
				posted[0] = result;
			}
		}.start(cancelled);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertNull(posted[0]);
	}

	@Test
	public void requestsCreateAnswerProgressAndComplete() throws Exception {
		File text = file("request.txt", "请求内容");
		// A completed task is answered as complete once, with its datacontent, and the next
		// progress request gives notask.
		JSONObject created = request("{\"type\":\"create\",\"userid\":7,\"dataname\":\"text\",\"datatype\":\"local\",\"path\":\""
				+ text.getParent() + "\",\"filename\":\"request.txt\"}");
		assertEquals(AnswerToUser.ANSWERTOUSERTYPE_CREATESUCCESS, created.getString("type"));
		JSONObject complete = progressUntilDone("text", "local");
		assertEquals(AnswerToUser.ANSWERTOUSERTYPE_COMPLETE, complete.getString("type"));
		assertEquals("请求内容", complete.getString("datacontent"));
		assertEquals(AnswerToUser.ANSWERTOUSERTYPE_NOTASK, progressUntilDone("text", "local").getString("type"));

		// The task first sees only 12345 and answers wait. After go, the rest arrives and the
		// socket closes, so the complete answer must hold all ten bytes joined.
		try (ServerSocket server = new ServerSocket(0)) {
			CountDownLatch go = new CountDownLatch(1);
			answerInHalves(server, go);
			createSlowAndWait(server, "net");
			go.countDown();
			assertEquals("1234567890", progressUntilDone("net", "net").getString("datacontent"));
		}

		// netandsave completes without a datacontent field; the data exists only as the file
		// written to path/filename.
		request("{\"type\":\"create\",\"userid\":7,\"dataname\":\"image\",\"datatype\":\"netandsave\",\"url\":\"" + _sBase
				+ "/x/sword.png\",\"path\":\"" + text.getParent() + "\",\"filename\":\"sword.png\"}");
		JSONObject saved = progressUntilDone("image", "netandsave");
		assertEquals(AnswerToUser.ANSWERTOUSERTYPE_COMPLETE, saved.getString("type"));
		assertFalse(saved.has("datacontent"));
		assertTrue(new File(text.getParent(), "sword.png").length() > 0);

		// A net create with no url fails. A progress request for an unknown dataname gives notask.
		// A create with no dataname or datatype gets a null answer.
		assertEquals(AnswerToUser.ANSWERTOUSERTYPE_CREATEFAIL,
				request("{\"type\":\"create\",\"userid\":7,\"dataname\":\"nourl\",\"datatype\":\"net\"}").getString("type"));
		assertEquals(AnswerToUser.ANSWERTOUSERTYPE_NOTASK,
				request("{\"type\":\"progress\",\"userid\":7,\"dataname\":\"unknown\",\"datatype\":\"net\"}").getString("type"));
		assertNull(_Manager.requestByJson("{\"type\":\"create\",\"userid\":7}"));

		// A fetch that fails never answers complete: after the wait answers, progress goes
		// straight to notask.
		request("{\"type\":\"create\",\"userid\":7,\"dataname\":\"failed\",\"datatype\":\"net\",\"url\":\"" + _sBase
				+ "/open/news/details.json?id=99\"}");
		assertEquals(AnswerToUser.ANSWERTOUSERTYPE_NOTASK, progressUntilDone("failed", "net").getString("type"));
	}

	@Test
	public void requestCancelStopsARunningTask() throws Exception {
		// Cancel arrives while the body is half sent. The responder then sends the rest and
		// closes. Afterwards progress still answers wait, so a cancelled task neither completes
		// nor drops out.
		try (ServerSocket server = new ServerSocket(0)) {
			CountDownLatch cancelled = new CountDownLatch(1);
			Thread halves = answerInHalves(server, cancelled);
			createSlowAndWait(server, "slow");
			request("{\"type\":\"cancel\",\"userid\":7,\"dataname\":\"slow\",\"datatype\":\"net\"}");
			cancelled.countDown();
			halves.join();
			assertEquals(AnswerToUser.ANSWERTOUSERTYPE_WAIT,
					request("{\"type\":\"progress\",\"userid\":7,\"dataname\":\"slow\",\"datatype\":\"net\"}").getString("type"));
		}
		// A cancel for a dataname with no task only has to return without throwing.
		request("{\"type\":\"cancel\",\"userid\":7,\"dataname\":\"unknown\",\"datatype\":\"net\"}");
	}

	/** Creates a net task for the server and asks its progress until it answers wait: it runs. */
	private void createSlowAndWait(ServerSocket server, String dataname) throws Exception {
		// The url points at the ServerSocket's port, so only answerInHalves answers it; the
		// dataname is concatenated into the JSON unescaped.
		request("{\"type\":\"create\",\"userid\":7,\"dataname\":\"" + dataname + "\",\"datatype\":\"net\",\"url\":\"http://127.0.0.1:"
				+ server.getLocalPort() + "/slow\"}");
		long end = System.currentTimeMillis() + 10000;
		while (!request("{\"type\":\"progress\",\"userid\":7,\"dataname\":\"" + dataname + "\",\"datatype\":\"net\"}")
				.getString("type").equals(AnswerToUser.ANSWERTOUSERTYPE_WAIT)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Answers one request with 10 bytes and no length: the first half at once, the rest once go is counted down. */
	private static Thread answerInHalves(ServerSocket server, CountDownLatch go) {
		// Accepts a single connection and reads one buffer of the request without parsing it.
		// HTTP/1.0 with no Content-Length means the body ends only when the socket closes.
		// go.await gives up after 10 s even if it is never counted down. The final 500 ms sleep
		// holds the socket open after the second half. Errors are printed, not failed.
		Thread thread = new Thread(() -> {
			try (Socket socket = server.accept()) {
				socket.getInputStream().read(new byte[4096]);
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\n\r\n12345".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				go.await(10, TimeUnit.SECONDS);
				out.write("67890".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.start();
		return thread;
	}
}
