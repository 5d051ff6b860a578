/*
 * Unit checks on the update helpers, run under Robolectric with no server: MD5 strings, unzip and
 * delete, mapping the active network to a NetStatus, VersionInfo's stage moves and progress, and a
 * WebHttpRequest timeout. Each test sets up the state it needs directly, using UpdateTestSupport
 * for files, the network and the application.
 */
package com.solrolin.update;

import static com.solrolin.update.UpdateTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.TextHttpResponseHandler;
import com.solrolin.hjlmzbz.UpdateActivity;

import org.apache.http.Header;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void md5IsThirtyTwoLowerCaseHexDigits() throws Exception {
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", UpdateUtils.getFileMD5(write(folder.newFile(), "363")));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", UpdateUtils.getFileMD5(write(folder.newFile(), "abc")));
		// A file that does not exist gives an empty string, not an exception.
		assertEquals("", UpdateUtils.getFileMD5(new File(folder.getRoot(), "missing")));
	}

	@Test
	public void unzipWritesEveryEntryAndDeleteRemovesFolders() throws Exception {
		File dir = folder.newFolder("out");
		// Covers a plain entry, a directory entry and a file two folders deep. The unzip must
		// create the folders itself.
		File zip = zip(folder.newFile("a.zip"), "top.txt", "d/", "d/e/deep.txt");
		assertTrue(UpdateUtils.unZipFile(zip.getPath(), dir.getPath()));
		assertEquals("top.txt", read(new File(dir, "top.txt")));
		assertEquals("d/e/deep.txt", read(new File(dir, "d/e/deep.txt")));
		assertFalse(UpdateUtils.unZipFile(new File(folder.getRoot(), "missing.zip").getPath(), dir.getPath()));

		UpdateUtils.DeleteFile(new File(dir, "top.txt"));
		assertFalse(new File(dir, "top.txt").exists());
		// Deletes a folder that still holds files.
		UpdateUtils.DeleteFile(dir);
		assertFalse(dir.exists());
	}

	@Test
	public void netStatusOfTheActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] types = { -1, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET };
		UpdateUtils.NetStatus[] answers = { UpdateUtils.NetStatus.UNCONNECT, UpdateUtils.NetStatus.WIFI,
				UpdateUtils.NetStatus.MOBILE, UpdateUtils.NetStatus.MOBILE };
		for (int i = 0; i < types.length; i++) {
			setNetwork(types[i]);
			assertEquals(answers[i], UpdateUtils.getNetStauts(cm));
		}
		// A WIFI-type network in the disconnected state also counts as UNCONNECT. This is checked
		// through the overload that takes a Context.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		assertEquals(UpdateUtils.NetStatus.UNCONNECT, UpdateUtils.getNetStauts(app()));
	}

	@Test
	public void stagesEndInCompleteAndStopOnceAborted() {
		UpdateActivity.mContext = app();
		final int[] completed = new int[1];
		VersionInfo.OnComplete = new Action() {
			public void invoke() {
				completed[0]++;
			}
		};
		VersionInfo.headInfo = new VersionInfo("a.zip", "http://127.0.0.1:1/", "");
		VersionInfo.state = VersionInfo.WorkState.Decompress;
		// From Decompress, one NextState reaches Complete, runs OnComplete once and sets the
		// message.
		VersionInfo.NextState();
		assertEquals(VersionInfo.WorkState.Complete, VersionInfo.state);
		assertEquals(1, completed[0]);
		assertEquals("更新完成", VersionInfo.message);

		VersionInfo.totalFile = 4;
		VersionInfo.curFileIndex = 2;
		assertEquals(0.5f, VersionInfo.GetProgress(), 0);
		VersionInfo.state = VersionInfo.WorkState.DownLoad;
		VersionInfo.curDownProgress = 0.25f;
		// In DownLoad the current file's progress is added: (2 + 0.25) / 4 = 0.5625.
		assertEquals(0.5625f, VersionInfo.GetProgress(), 0);

		// Once headInfo is aborted, NextState leaves the state at Init.
		VersionInfo.headInfo.Abort();
		VersionInfo.state = VersionInfo.WorkState.Init;
		VersionInfo.NextState();
		assertEquals(VersionInfo.WorkState.Init, VersionInfo.state);
	}

	@Test
	public void aTimeOutSetBeforeExecuteEndsAStalledRequest() throws Exception {
		// The socket is never accepted from, so the request connects and then waits for an answer.
		try (ServerSocket silent = new ServerSocket(0)) {
			final Throwable[] failure = new Throwable[1];
			WebHttpRequest request = new WebHttpRequest("http://127.0.0.1:" + silent.getLocalPort() + "/", WebHttpRequest.HttpType.GET, false);
			// Set before execute. The request must fail within one second.
			request.setTimeOut(1000);
			long start = System.currentTimeMillis();
			request.execute(new TextHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, String text) {
				}

				public void onFailure(int statusCode, Header[] headers, String text, Throwable error) {
					failure[0] = error;
				}
			});
			// Checked right after execute with no waiting, so the handler has already run when
			// execute returns.
			assertTrue(String.valueOf(failure[0]), failure[0] instanceof SocketTimeoutException);
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}
}
