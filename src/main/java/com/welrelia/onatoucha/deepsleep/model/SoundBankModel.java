/*
 * Indexes the app's sounds from three places: packaged assets, files under a base directory (the
 * external cache, or the internal files directory), and the .m4a entries of zip archives found
 * there. It also hands out MediaPlayers for them. updateFromFileSystem loads the tutorial assets
 * first and then everything, keyed by relative path (for example "sounds/rain.m4a"). Callers look
 * sounds up by name and SoundType, and durations are probed lazily and cached per SoundFile.
 * Fetching, waiting and state changes all synchronize on this object, and setContext must be
 * called before any fetch, path or player request.
 */
package com.welrelia.onatoucha.deepsleep.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipRandomAccessFile;
import com.android.vending.expansion.zipfile.ZipRandomAccessFile.ZipEntryRO;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SoundBankModel implements Serializable {

	private static final String TAG = "SB";
	
	/**
	 * Where a SoundFile's bytes live: an asset path, a file relative to getExternalBaseDir, or an
	 * entry inside a container SoundFile that is a zip.
	 */
	enum FileType {
		ASSET, FILE,
		ZIP_ENTRY
	}
	
	/**
	 * Each value prints as its directory prefix with a trailing slash, which getFile and
	 * getFilePathList concatenate directly with names, so PLAYLIST plus "rain" becomes
	 * "sounds/rain" before the extension is added.
	 */
	public enum SoundType {
		PLAYLIST("sounds/"),
		PRELISTEN("bruitages/"),
		TUTORIAL("tutorial/"),
		RINGTONE("ringtones/"),
		;
		
		private String value;
		SoundType(String v) {
			this.value = v;
		}
		@Override
		public String toString() {
			return this.value;
		}
	}
	/**
	 * One indexed item or zip container; filepath is relative to the asset root, the base
	 * directory, or the zip root, depending on type.
	 */
	public static final class SoundFile implements Serializable {
		private static final long serialVersionUID = 1L;
		private String filepath;
		/**
		 * Set only when a FILE is opened as a zip, and reused afterwards; not written by
		 * writeObject.
		 */
		private ZipRandomAccessFile openedZipFile;
		private FileType type;
		private int duration = DURATION_UNKNOWN;
		private SoundFile container;
    /**
     * Filled during the zip scan; after deserialization it is null, and openAssetFd looks it up
     * again in the container.
     */
    private ZipEntryRO zipEntry;
		
		/**
		 * Returns an unprepared player, so callers must call prepare. ASSET and ZIP_ENTRY pass an
		 * offset and length because the sound is a slice of a larger file; FILE passes the
		 * absolute path.
		 */
		public MediaPlayer getPlayer() throws IOException {
			Log.v(TAG, "loading player " + filepath);
			final MediaPlayer player = new MediaPlayer();
			switch(type) {
			case ASSET:
			case ZIP_ENTRY: {
					final AssetFileDescriptor afd = openAssetFd();
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					// The player keeps its own copy of the descriptor.
					afd.close();
				}
				break;
			case FILE: {
				player.setDataSource(getInstance().getExternalBaseDir()
						+ "/" + this.filepath);
				break;
			}
			default:
				throw new IllegalArgumentException();
			}
			return player;
		}
		
    /**
     * FILE is rejected here with IllegalArgumentException. ZIP_ENTRY requires container to be a
     * FILE, since getAsZipFile throws for any other type.
     */
    private AssetFileDescriptor openAssetFd() throws IOException {
      AssetFileDescriptor afd;
      switch(type) {
      case ASSET:
      	afd = getInstance().context.getAssets().openFd(this.filepath);
      	break;
      case ZIP_ENTRY:
        if(this.zipEntry == null) {
          final ZipRandomAccessFile zraf = this.container.getAsZipFile();
          this.zipEntry = zraf.getZipEntry(this.filepath);
        }
        afd = this.zipEntry.getAssetFileDescriptor();
        break;
      default:
        throw new IllegalArgumentException();
      }
      return afd;
    }
		
		/**
		 * Custom form: type is stored as its ordinal, so reordering FileType changes what stored
		 * data means, and readObject must read the fields in exactly this order. The container is
		 * written recursively.
		 */
		private void writeObject(ObjectOutputStream stream) throws IOException {
			stream.writeObject(this.filepath);
			stream.writeInt(this.type.ordinal());
			stream.writeObject(this.container);
			stream.writeInt(this.duration);
		}
		
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			this.filepath = (String)stream.readObject();
			// An ordinal outside FileType.values() makes this index throw.
			this.type = FileType.values()[stream.readInt()];
			this.container = (SoundFile)stream.readObject();
			this.duration = stream.readInt();
		}
		
		/**
		 * Only a FILE can act as a zip container. The archive is opened once and cached, so all
		 * entries of one zip share the handle.
		 */
		public ZipRandomAccessFile getAsZipFile() throws IOException {
			if(this.openedZipFile == null) {
				if(this.type != FileType.FILE) {
					throw new IllegalArgumentException();
				}
				this.openedZipFile = new ZipRandomAccessFile(getInstance().getExternalBaseDir()
						+ "/" + this.filepath);
			}
			return this.openedZipFile;
		}

		/**
		 * Classifies by the leading directory name. sortFilesByType uses the exception as a filter
		 * to drop paths outside the four categories.
		 */
		private SoundType getSoundType() {
			final SoundType type;
			if(this.filepath.startsWith("sounds")) {
				type = SoundType.PLAYLIST;
			} else if(this.filepath.startsWith("bruitages")) {
				type = SoundType.PRELISTEN;
			} else if(this.filepath.startsWith("tutorial")) {
				type = SoundType.TUTORIAL;
			} else if(this.filepath.startsWith("ringtones")) {
				type = SoundType.RINGTONE;
			} else {
				throw new IllegalArgumentException();
			}
			return type;
		}
		
		/**
		 * For an opened zip container this reports the archive's own length. Assets and entries
		 * open a descriptor just to read the length, and File.length gives 0 for a missing file.
		 */
		public long getFileLength() throws IOException {
			final long len;
			if(this.openedZipFile != null) {
				len = this.openedZipFile.getFileLength();
			} else {
				switch(this.type) {
				case ASSET:
				case ZIP_ENTRY:
					AssetFileDescriptor afd = openAssetFd();
					len = afd.getLength();
					afd.close();
					break;
				case FILE:
					final File f = new File(getInstance().getExternalBaseDir(), this.filepath);
					len = f.length();
					break;
				default:
					throw new IllegalArgumentException();
				}
			}
			return len;
		}
		
		@Override
		public String toString() {
			return this.filepath + " " + this.type + " " + this.duration + "ms ";
		}
		
		/**
		 * SoundFile keeps no reference to the model and reaches the shared instance through
		 * ModelFactory, so that instance must have its context set.
		 */
		private SoundBankModel getInstance() {
			return ModelFactory.getSoundBank();
		}
	}
	
	private static final long serialVersionUID = 1L;
	private static final String EXTENSION_SOUND = ".m4a";
	private static final String EXTENSION_ZIP = ".zip";
	/**
	 * -1 means the duration has not been probed. 0 is stored after a failed probe, so getDuration
	 * does not retry it.
	 */
	private static final Integer DURATION_ERROR = 0, DURATION_UNKNOWN = -1;

	private transient Context context;

	/**
	 * Keyed by category directory, path and extension; null until the first fetch. dirList caches
	 * getFilePathList results and is replaced on each fetch.
	 */
	private HashMap<String, SoundFile> files;
	private HashMap<String, String[]> dirList;
	/**
	 * Transient, so it is null after deserialization: isReady returns false and
	 * waitForFetchingDone does not block until a fetch sets it.
	 */
	private transient State state;

	private static enum State {
		UNINITIALIZED,
		LOADING,
		FETCHING_TUTORIAL,
		FETCHING,
		READY,
		ERROR
	}
	
	SoundBankModel() {
		initStorage();
	}
	
	/**
	 * A null files map makes the next updateFromFileSystem do a full scan.
	 */
	private void initStorage() {
		this.files = null;
		this.dirList = new HashMap<String, String[]>();
		this.state = State.UNINITIALIZED;
	}

	public void reset() {
		initStorage();
	}

	/**
	 * Double-checked: the unsynchronized read skips the lock once a value is cached, and the
	 * recheck inside the lock lets only one thread probe a file. An unknown file returns 0, the
	 * same as a failed probe.
	 */
	public int getDuration(String filePath, SoundType soundType) {
		final SoundFile f = getFile(filePath, soundType);
		int duration;
		if(f == null) {
			duration = 0;
		} else {
			duration = f.duration;
			if(duration == DURATION_UNKNOWN) {
				synchronized (this) {
					if(f.duration == DURATION_UNKNOWN) {
						Integer computedDuration;
						MediaPlayer mp = null;
						try {
							 mp = f.getPlayer();
							 mp.prepare();
							 computedDuration = mp.getDuration();
						} catch (IOException e) {
							e.printStackTrace();
							computedDuration = DURATION_ERROR;
						} catch (IllegalStateException e) {
							e.printStackTrace();
							computedDuration = DURATION_ERROR;
						} finally {
							if (mp != null) {
								mp.release();
							}
						}
						f.duration = computedDuration;
					}
					duration = f.duration;
				}
			}
		}
		return duration;
	}

	/**
	 * Returns null, after logging, when the sound is not indexed or the player cannot be given its
	 * data source.
	 */
	public MediaPlayer getPlayerSynchronous(String soundName, SoundType soundType) {
		MediaPlayer m;
		SoundFile f = getFile(soundName, soundType);
		if(f != null) {
			try {
				m = f.getPlayer();
			} catch (IOException e) {
				Log.d(TAG, "Player error", e);
				m = null;
			}
		} else {
			Log.d(TAG, "Could not find " + soundName + " for " + soundType);
			m = null;
		}
		return m;
	}

	/**
	 * Requires a completed fetch, because files is null before that. For example, "rain" with
	 * PLAYLIST looks up "sounds/rain.m4a".
	 */
	private SoundFile getFile(String filePath, SoundType soundType) {
		return this.files.get(soundType + filePath
				+ EXTENSION_SOUND);
	}

	/**
	 * Scans only when nothing is indexed yet; later calls just set READY again. While the full
	 * scan runs, the state is FETCHING and the tutorial map is already in place, so
	 * isReady(TUTORIAL) is true. notify wakes one thread blocked in waitForFetchingDone.
	 */
	void updateFromFileSystem() {
		synchronized (this) {
			this.state = State.LOADING;
			if(this.files == null || this.files.isEmpty()) {
				this.state = State.FETCHING_TUTORIAL;
				fetchTutorialFiles();
				this.state = State.FETCHING;
				fetchAllFiles ();
			}
			this.state = this.files != null && this.files.size() > 0
					? State.READY
					: State.ERROR;
			notify();
		}
	}

	/**
	 * External files go into the list before assets, so when an asset has the same path its later
	 * put wins in the map. An IOException anywhere in the external walk, such as an unreadable
	 * zip, drops every external file, not just the bad one.
	 */
	private void fetchAllFiles() {
		final ArrayList<SoundFile> fileList = new ArrayList<SoundFile>();
		Log.d(TAG, "Fetching all files");
		try {
			fileList.addAll(fetchExternalFiles(""));
		} catch (IOException e) {
			Log.v(TAG, "fetch external files", e);
		}
		fileList.addAll(fetchAssetFiles(""));
		this.files = sortFilesByType(fileList);
		this.dirList = new HashMap<String, String[]>();
	}

	/**
	 * Indexes only the "tutorial" asset subtree; fetchAllFiles later replaces this map.
	 */
	private void fetchTutorialFiles() {
		final ArrayList<SoundFile> fileList = new ArrayList<SoundFile>();
		Log.d(TAG, "Fetching tutorial files");
		fileList.addAll(fetchAssetFiles("tutorial"));
		this.files = sortFilesByType(fileList);
		this.dirList = new HashMap<String, String[]>();
	}

	/**
	 * Filters rather than sorts: it keeps paths with a known category prefix and keys them by
	 * filepath. Zip entries are keyed by their path inside the zip, so they collide with loose
	 * files of the same path, and the later one wins. Containers themselves are not in the result.
	 */
	private HashMap<String, SoundFile> sortFilesByType(
			ArrayList<SoundFile> fileList) {
		HashMap<String, SoundFile> files = new HashMap<String, SoundFile>();
		for(SoundFile f : fileList) {
			try {
				f.getSoundType();
				files.put(f.filepath, f);
			} catch(IllegalArgumentException e) {
				Log.v(TAG, "Ignored file " + f);
			}
		}
		return files;
	}

	/**
	 * Walks the base directory recursively from path ("" for the root). It returns .m4a files plus
	 * the .m4a entries of each .zip; any other file is logged and skipped. list() returns null
	 * when the path is not a readable directory.
	 */
	private List<SoundFile> fetchExternalFiles(String path) throws IOException {
		final File f = new File(getExternalBaseDir() + "/" + path);
		final String[] fileList = f.list();
		final ArrayList<SoundFile> files = new ArrayList<SoundFile>();

		Log.v(TAG, "external file " + " " + f + " : " + (fileList != null ? fileList.length : "null"));
		if(fileList != null) {
			for(int i = 0; i < fileList.length; i ++) {
				// Example: at the root, "" plus "sounds" gives "sounds", and one level down
				// "sounds" plus "/" plus "a.m4a" gives "sounds/a.m4a".
				final String filePath = path
						+ (path.length() > 0 ? "/" : "")
								+ fileList[i];
				final File child = new File(getExternalBaseDir() + "/" + filePath);
				if(child.isDirectory()) {
					files.addAll(fetchExternalFiles(filePath));
				} else {
					final SoundFile file = new SoundFile();
					file.filepath = filePath;
					file.type = FileType.FILE;
					if(filePath.endsWith(EXTENSION_SOUND)) {
						files.add(file);
					} else if(filePath.endsWith(EXTENSION_ZIP)) {
						files.addAll(fetchZipFile(file));
					} else {
						Log.d(TAG, "Unexpected file extension " + filePath);
					}
				}
			}
		}
		return files;
	}

	/**
	 * Opens the archive, which is then cached in zipFile, and makes one ZIP_ENTRY per .m4a entry.
	 * All of them share zipFile as container; other entries, such as directories, are logged and
	 * skipped.
	 */
	private List<SoundFile> fetchZipFile(SoundFile zipFile) throws IOException {
		final ArrayList<SoundFile> files = new ArrayList<SoundFile>();
		final ZipRandomAccessFile zraf = zipFile.getAsZipFile();
		final ZipEntryRO[] zipEntries = zraf.getAllEntries();
		for(int i = 0; i < zipEntries.length; i ++) {
			final ZipEntryRO z = zipEntries[i];
			final String filePath = z.mFileName;
			Log.v(TAG, "zip entry file: " + filePath);
			if(z.mFileName.endsWith(EXTENSION_SOUND)) {
				final SoundFile file = new SoundFile();
				file.filepath = filePath;
				file.container = zipFile;
				file.zipEntry = z;
				file.type = FileType.ZIP_ENTRY;
				files.add(file);
			} else {
				Log.d(TAG, "Unexpected zip entry extension " + filePath);
			}
		}
		return files;
	}
	
	/**
	 * AssetManager.list returns an empty array for a plain file, so an empty result means a leaf.
	 * An empty asset directory is therefore recorded as a file too. Example: "tutorial" lists
	 * "intro.m4a", and list("tutorial/intro.m4a") is empty, so ASSET "tutorial/intro.m4a" is
	 * added. List errors are printed and treated as empty.
	 */
	private List<SoundFile> fetchAssetFiles(String dir) {
		String[] asset_files;
		try {
			asset_files = this.context.getAssets().list(dir);
		}
		catch (IOException e) {
			e.printStackTrace();
			asset_files = new String[0];
		}
		final ArrayList<SoundFile> files = new ArrayList<SoundFile>();
		for(int i = 0; i < asset_files.length; i ++) {
			final String filename = dir.length() > 0
					? dir + "/" + asset_files[i]
							: asset_files [i];
			Log.v(TAG, "Asset file: " + filename);
			final List<SoundFile> dirContent = fetchAssetFiles(filename);
			if(dirContent.isEmpty()) {
				final SoundFile f = new SoundFile();
				f.filepath = filename;
				f.type = FileType.ASSET;
				files.add(f);
			} else {
				files.addAll(dirContent);
			}
		}
		return files;
	}

	/**
	 * Returns matching paths with the category prefix and the last four characters removed, while
	 * keeping rootDir. Example: PLAYLIST with "night/" turns "sounds/night/rain.m4a" into
	 * substring(7, length - 4), which is "night/rain". Order follows HashMap iteration, and
	 * results stay cached until the next fetch or reset.
	 */
	public String[] getFilePathList(String rootDir, SoundType soundType) {
		String[] file_names = this.dirList.get(soundType + rootDir);
		if(file_names == null) {
			final ArrayList<String> file_list = new ArrayList<String>();
			final String prefix = soundType + rootDir;
			for(String filename : this.files.keySet()) {
				if(filename.startsWith(prefix)) {
					final SoundFile file = this.files.get(filename);
					file_list.add(file.filepath);
				}
			}
			final int rootOffset = soundType.toString().length();
			final int suffixOffset = EXTENSION_SOUND.length();

			final String[] new_file_names = new String[file_list.size()];
			for(int i = 0; i < new_file_names.length; i ++) {
				final String filename = file_list.get(i);
				new_file_names[i] = filename.substring(rootOffset, filename.length() - suffixOffset);
			}
			this.dirList.put(soundType + rootDir, file_names = new_file_names);
		}

		return file_names;
	}

	/**
	 * getExternalCacheDir returns null when external storage is unavailable, and then the internal
	 * files directory is used. This is re-evaluated on every call.
	 */
	public File getExternalBaseDir() {
		File externalBaseDir = this.context.getExternalCacheDir();
		if(externalBaseDir == null) {
			externalBaseDir = this.context.getFilesDir();
		}
		return externalBaseDir;
	}

	void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Because && binds tighter than ||, tutorial sounds count as ready during the full scan, while
	 * every other type needs READY.
	 */
	public boolean isReady(SoundType soundType) {
		return soundType == SoundType.TUTORIAL && this.state == State.FETCHING
				|| this.state == State.READY;
	}

	/**
	 * Waits for any running fetch, then rescans everything even if files is already filled, and
	 * sets READY whatever was found. postFetch runs on the background thread while the monitor is
	 * still held.
	 */
	public void asynchronousFetch(final Runnable postFetch) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				synchronized (SoundBankModel.this) {
					SoundBankModel.this.waitForFetchingDone();
					SoundBankModel.this.state = SoundBankModel.State.FETCHING;
					SoundBankModel.this.fetchAllFiles();
					SoundBankModel.this.state = SoundBankModel.State.READY;
					SoundBankModel.this.notify();
					if(postFetch != null) {
						postFetch.run();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Shallow copy of the index plus each distinct zip container, keyed by the container's
	 * filepath. The SoundFile objects are shared with the model.
	 */
	public HashMap<String, SoundFile> getFilesAndContainers() {
		final HashMap<String, SoundFile> copyFile = new HashMap<String, SoundFile>(this.files);
		for(SoundFile sf : this.files.values()) {
			final SoundFile container = sf.container;
			if(container != null && !copyFile.containsKey(container.filepath)) {
				copyFile.put(container.filepath, container);
			}
		}
		return copyFile;
	}

	/**
	 * The caller must hold this object's monitor for wait. Each wake-up, including an interrupt,
	 * which is only logged, rechecks the state.
	 */
	private void waitForFetchingDone() {
		while(this.state == State.FETCHING || this.state == State.FETCHING_TUTORIAL) {
			try {
				wait();
			} catch (InterruptedException e) {
				Log.v(TAG, "Interrupted");
			}
		}
	}

}
