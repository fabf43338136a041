// Stand-in for the video service's native P2P download engine. Tasks are fetched over plain
// HTTP from the host and port named in the task's ftp:// address, into a local folder, with
// resume, pause, progress and speed measured from the real transfer.
package com.xigua.p2p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps download tasks keyed both by the GBK-decoded address and by a tid counted up from 1, where
 * tid -1 in the getters means the current task and the percent always uses it. Start and download
 * reuse or create a task, make it current and, unless it is complete (start then returns -1),
 * launch a daemon Transfer thread. That thread fetches over plain HTTP from the address's host,
 * port and path into a file named after the last path segment, inside the p2p.dir folder or a temp
 * subfolder. It resumes with a Range header from the file length and updates volatile counts the
 * getters read. Pause stops the thread, waiting up to two seconds; delete also removes the file.
 */
public class P2PClass {

	private static final Charset GBK = Charset.forName("GBK");

	private final File dir;
	private final Map<String, Task> byUrl = new HashMap<String, Task>();
	private final Map<Integer, Task> byTid = new HashMap<Integer, Task>();
	private int nextTid = 1;
	private Task current;

	public P2PClass() {
		String d = System.getProperty("p2p.dir");
		dir = d != null ? new File(d) : new File(System.getProperty("java.io.tmpdir"), "xigua-p2p");
		dir.mkdirs();
	}

	public synchronized int P2Pdoxstart(byte[] url) {
		Task t = obtain(url);
		if (t.isComplete()) {
			return -1;
		}
		current = t;
		t.start();
		return t.tid;
	}

	public synchronized void P2Pdoxdownload(byte[] url) {
		Task t = obtain(url);
		current = t;
		if (!t.isComplete()) {
			t.start();
		}
	}

	public synchronized void P2Pdoxpause(byte[] url) {
		Task t = byUrl.get(new String(url, GBK));
		if (t != null) {
			t.stop();
		}
	}

	public synchronized void P2Pdoxdel(byte[] url) {
		Task t = byUrl.remove(new String(url, GBK));
		if (t == null) {
			return;
		}
		t.stop();
		byTid.remove(t.tid);
		if (current == t) {
			current = null;
		}
		t.file.delete();
	}

	public synchronized long P2Pgetdownsize(int tid) {
		Task t = find(tid);
		return t == null ? 0 : t.downloaded;
	}

	public synchronized long P2Pgetfilesize(int tid) {
		Task t = find(tid);
		return t == null ? 0 : t.size;
	}

	public synchronized long P2Pgetspeed(int tid) {
		Task t = find(tid);
		return t == null || t.active == null ? 0 : t.speed;
	}

	public synchronized int P2Pgetpercent() {
		Task t = current;
		if (t == null || t.size <= 0) {
			return 0;
		}
		return (int) Math.max(0, Math.min(100, t.downloaded * 100 / t.size));
	}

	public long P2PGetFree() {
		return dir.getUsableSpace();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ni != null && ni.isConnected();
	}

	private Task find(int tid) {
		return tid == -1 ? current : byTid.get(tid);
	}

	private Task obtain(byte[] url) {
		String u = new String(url, GBK);
		Task t = byUrl.get(u);
		if (t == null) {
			t = new Task(nextTid++, u);
			byUrl.put(u, t);
			byTid.put(t.tid, t);
		}
		return t;
	}

	private class Task {
		final int tid;
		final String url;
		final File file;
		volatile long downloaded;
		volatile long size;
		volatile long speed;
		volatile Transfer active;

		Task(int tid, String url) {
			this.tid = tid;
			this.url = url;
			String path = url;
			int q = path.indexOf('?');
			if (q >= 0) {
				path = path.substring(0, q);
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			this.file = new File(dir, name.length() > 0 ? name : "task" + tid);
			this.downloaded = file.length();
		}

		boolean isComplete() {
			return size > 0 && downloaded == size;
		}

		void start() {
			if (active == null) {
				active = new Transfer(this);
				active.start();
			}
		}

		void stop() {
			Transfer tr = active;
			if (tr != null) {
				tr.cancelled = true;
				active = null;
				speed = 0;
				try {
					tr.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private static class Transfer extends Thread {
		final Task task;
		volatile boolean cancelled;

		Transfer(Task task) {
			super("P2P-" + task.tid);
			this.task = task;
			setDaemon(true);
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				URL src = new URL(task.url);
				URL http = new URL("http", src.getHost(), src.getPort(), src.getFile());
				long have = task.file.length();
				conn = (HttpURLConnection) http.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				if (have > 0) {
					conn.setRequestProperty("Range", "bytes=" + have + "-");
				}
				int code = conn.getResponseCode();
				long length = conn.getContentLengthLong();
				boolean append;
				if (code == 416) {
					task.downloaded = have;
					task.size = have;
					return;
				} else if (code == 206) {
					append = true;
					long total = totalFromContentRange(conn.getHeaderField("Content-Range"));
					task.size = total > 0 ? total : (length >= 0 ? have + length : 0);
				} else if (code == 200) {
					append = false;
					have = 0;
					task.size = length > 0 ? length : 0;
				} else {
					return;
				}
				task.downloaded = have;
				copy(conn.getInputStream(), append);
			} catch (IOException e) {
				// The transfer ends; the task keeps its file and counts.
			} finally {
				if (conn != null) {
					conn.disconnect(); // also drops the body stream, read to the end or not
				}
				if (task.active == this) {
					task.active = null;
				}
				task.speed = 0;
			}
		}

		private void copy(InputStream in, boolean append) throws IOException {
			FileOutputStream out = new FileOutputStream(task.file, append);
			try {
				byte[] buf = new byte[16384];
				long markT = System.currentTimeMillis();
				long markB = task.downloaded;
				long prevT = markT;
				long prevB = markB;
				int n;
				while (!cancelled && (n = in.read(buf)) != -1) {
					if (cancelled) {
						break;
					}
					out.write(buf, 0, n);
					task.downloaded += n;
					long now = System.currentTimeMillis();
					if (now - markT >= 500) {
						prevT = markT;
						prevB = markB;
						markT = now;
						markB = task.downloaded;
					}
					long span = now - prevT;
					if (span >= 250) {
						task.speed = (task.downloaded - prevB) * 1000 / span;
					}
				}
				if (!cancelled && task.size <= 0) {
					task.size = task.downloaded;
				}
			} finally {
				out.close();
			}
		}

		private static long totalFromContentRange(String header) {
			if (header == null) {
				return -1;
			}
			int slash = header.lastIndexOf('/');
			try {
				return slash < 0 ? -1 : Long.parseLong(header.substring(slash + 1).trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}
}
