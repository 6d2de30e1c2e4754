/*
 * Copies files into a target directory in one of two ways: mirroring a directory tree (Instance
 * then start), or writing a fixed set of bundled assets (LeitingCopy, then leitingcreatefile,
 * leitinggetallstream and writeAll, in that order). Both ways fill _Streams, which maps a
 * destination path to an open input stream, and writeAll drains it. The directories must exist
 * before writeAll runs, because write creates only files, not parent folders.
 */
package com.example.strategy1;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class FileCopy {

	private String _sPathFrom;
	private String _sPathTo;

	private MyPath _MyPathFrom;

	private static File file;

	private HashMap<String, InputStream> _Streams;

	private FileCopy() {

	}

	/**
	 * Returns null when the source does not exist; creates the whole destination path if it is
	 * missing.
	 */
	public static FileCopy Instance(String FilePathFrom, String FilePathTo) {
		File fp = new File(FilePathFrom);
		if (!fp.exists()) {
			return null;
		}

		File fpTo = new File(FilePathTo);
		if (!fpTo.exists()) {
			fpTo.mkdirs();
		}

		FileCopy fc = new FileCopy();

		fc._sPathFrom = FilePathFrom;
		fc._sPathTo = FilePathTo;

		return fc;
	}

	/**
	 * Sets only the destination, so _sPathFrom stays null and only the asset methods apply.
	 */
	public static FileCopy LeitingCopy(String FilePathTo) {

		FileCopy fc = new FileCopy();
		fc._sPathTo = FilePathTo;

		return fc;
	}

	/**
	 * Parents come before children, so plain mkdir works below the first mkdirs.
	 */
	public void leitingcreatefile() {
		File file = new File(_sPathTo + "/leiting");
		file.mkdirs();
		file = new File(_sPathTo + "/leiting/static");
		file.mkdir();
		file = new File(_sPathTo + "/leiting/static/css");
		file.mkdir();
		file = new File(_sPathTo + "/leiting/static/images");
		file.mkdir();
		file = new File(_sPathTo + "/leiting/static/images/download");
		file.mkdir();
		file = new File(_sPathTo + "/leiting/static/js");
		file.mkdir();

		Log.i("testcopy", _sPathTo + "/leiting");
	}

	/**
	 * Keys are _sPathTo + "/" + the asset path, so the layout under leiting is mirrored. If one
	 * open fails, the remaining assets are skipped and those already opened stay in the map.
	 */
	public void leitinggetallstream(AssetManager am) {
		_Streams = new HashMap<String, InputStream>();

		String ssItemCss = "leiting/static/css/item.css";
		String ssListCss = "leiting/static/css/list.css";

		String ssA1Jpg = "leiting/static/images/a1.jpg";
		String ssBannrJpg = "leiting/static/images/bannr.jpg";
		String ssGoTopPng = "leiting/static/images/go_top.png";
		String ssItemBgPng = "leiting/static/images/item_bg.png";
		String ssLikeTbPng = "leiting/static/images/like_tb.png";
		String ssLoadingGif = "leiting/static/images/loading.gif";
		String ssShowallSqPng = "leiting/static/images/showall_sq.png";
		String ssShowallPng = "leiting/static/images/showall.png";

		String ssItemJs = "leiting/static/js/item.js";
		String ssListJs = "leiting/static/js/list.js";
		String ssListLocalJs = "leiting/static/js/listlocal.js";
		String ssJQueryMinJs = "leiting/static/jquery.min.js";

		String ssICon = "leiting/icon.png";
		String ssItemHtml = "leiting/item.html";
		String ssListHtml = "leiting/list.html";
		String ssListLocalHtml = "leiting/listlocal.html";
		String ssLoadingHtml = "leiting/loading.html";

		try {
			_Streams.put(_sPathTo + "/" + ssItemCss, am.open(ssItemCss));
			_Streams.put(_sPathTo + "/" + ssListCss, am.open(ssListCss));

			_Streams.put(_sPathTo + "/" + ssA1Jpg, am.open(ssA1Jpg));
			_Streams.put(_sPathTo + "/" + ssBannrJpg, am.open(ssBannrJpg));
			_Streams.put(_sPathTo + "/" + ssGoTopPng, am.open(ssGoTopPng));
			_Streams.put(_sPathTo + "/" + ssItemBgPng, am.open(ssItemBgPng));
			_Streams.put(_sPathTo + "/" + ssLikeTbPng, am.open(ssLikeTbPng));
			_Streams.put(_sPathTo + "/" + ssLoadingGif, am.open(ssLoadingGif));

			_Streams.put(_sPathTo + "/" + ssShowallSqPng,
					am.open(ssShowallSqPng));
			_Streams.put(_sPathTo + "/" + ssShowallPng, am.open(ssShowallPng));

			_Streams.put(_sPathTo + "/" + ssItemJs, am.open(ssItemJs));
			_Streams.put(_sPathTo + "/" + ssListJs, am.open(ssListJs));
			_Streams.put(_sPathTo + "/" + ssListLocalJs,
					am.open(ssListLocalJs));
			_Streams.put(_sPathTo + "/" + ssJQueryMinJs, am.open(ssJQueryMinJs));

			_Streams.put(_sPathTo + "/" + ssICon, am.open(ssICon));
			_Streams.put(_sPathTo + "/" + ssItemHtml, am.open(ssItemHtml));
			_Streams.put(_sPathTo + "/" + ssListHtml, am.open(ssListHtml));
			_Streams.put(_sPathTo + "/" + ssListLocalHtml,
					am.open(ssListLocalHtml));
			_Streams.put(_sPathTo + "/" + ssLoadingHtml, am.open(ssLoadingHtml));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		// MyPath.getInstance receives the fresh _Streams map and builds the source tree; writeAll
		// then writes whatever the map holds.
		getAllPathAndFile();

		createFileHold(_MyPathFrom);
		writeAll();
	}

	private void createFileHold(MyPath leafout) {
		if (!leafout.isFile()) {
			// Maps a source directory to its destination by replacing the source prefix. Example:
			// from "/a/src", to "/b", with "/a/src/css" gives "/b/css". Recursing from the root
			// makes parents before children, and file nodes are skipped.
			file = new File(_sPathTo + leafout.getMyPath().substring(_sPathFrom.length()));
			file.mkdir();
			Vector<MyPath> children = leafout.getChildren();
			for (int index = 0; index < children.size(); index++) {
				createFileHold(children.get(index));
			}
		} else {
			return;
		}
	}

	private void getAllPathAndFile() {
		_Streams = new HashMap<String, InputStream>();
		_MyPathFrom = MyPath.getInstance(_sPathFrom, _sPathTo, _Streams);
	}

	private void write(String FilePathTo, InputStream in) {
		File fto = new File(FilePathTo);
		if (!fto.exists()) {
			try {
				fto.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Copies in 1024-byte chunks until read returns -1. FileOutputStream truncates an existing
		// file, and both streams are closed when the copy succeeds.
		byte[] b = new byte[1024];
		int len = 0;

		OutputStream op;
		try {
			op = new FileOutputStream(fto);
			while ((len = in.read(b)) != -1) {
				op.write(b, 0, len);
			}
			op.close();
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * HashMap order is unspecified, which is why every parent directory must already exist.
	 */
	public void writeAll() {
		Set<String> set = _Streams.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			write(key, _Streams.get(key));
		}

		// Drops the map, so each fill supports a single writeAll.
		_Streams = null;
	}
}
