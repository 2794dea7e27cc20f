/*
 * Owns the app-wide model singletons and persists them together in one private file. setContext
 * must come before staticInit, which builds default models, and before load and save. load reads
 * the five models in the same order save writes them, so the two must change together; a model
 * that cannot be read keeps its staticInit default or is rebuilt. load and save are synchronized,
 * so they do not run at the same time.
 */
package com.welrelia.onatoucha.deepsleep.model;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ModelFactory {
	private static final String FILENAME = "models";
	private static SoundBankModel soundBank;
	private static ProductModel productModel;
	private static VolumeModel volumeModel;
	private static AlarmModel alarmModel;
	private static UserModel userModel;
	private static Context context;

	private ModelFactory() {
	};

	public static void staticInit() {
		// Throws when setContext has not been called first.
		if (context != null) {
			soundBank = new SoundBankModel();
			soundBank.setContext(context);
			productModel = new ProductModel();
			productModel.setContext(context);
			volumeModel = new VolumeModel();
			alarmModel = new AlarmModel();
			userModel = new UserModel();
			// The dummy flag keeps isValid false until load has run.
			userModel.setDummy(true);
		} else {
			throw new IllegalStateException("null context");
		}
	}

	public static synchronized void load() {
		Log.v("MF", "load");
		SoundBankModel tempSBM = null;
		ProductModel tempPM = null;
		VolumeModel tempVM = null;
		AlarmModel tempAM = null;
		UserModel tempUM = null;

		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(FILENAME));
			tempSBM = (SoundBankModel) in.readObject();
			if (tempSBM != null) {
				// Attaches the current context to restored models that use one.
				tempSBM.setContext(context);
			}

			tempPM = (ProductModel) in.readObject();
			if (tempPM != null) {
				tempPM.setContext(context);
				tempPM.onDidDeserialize();
			}

			tempVM = (VolumeModel) in.readObject();
			tempAM = (AlarmModel) in.readObject();
			tempUM = (UserModel) in.readObject();
		} catch (Throwable t) {
			Log.d("Models", "DB load error", t);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// ignored
			}
		}

		if (tempUM != null) {
			userModel = tempUM;
		} else {
			// No saved user model: the default from staticInit is kept but no longer marked dummy,
			// so isValid can pass after a first run; this needs staticInit to have run.
			userModel.setDummy(false);
		}
		
		if (tempAM != null) {
			alarmModel = tempAM;
		}
		// A restored volume model replaces the default only if it reports itself valid.
		if (tempVM != null && tempVM.isValid()) {
			volumeModel = tempVM;
		}

		// important to get current resources after a possible update:
		String usrLang = context.getResources().getConfiguration().locale.getLanguage();
		
		// No saved product model: build a fresh one from the assets.
		if (tempPM == null) {
			tempPM = new ProductModel();
			tempPM.setContext(context);
			tempPM.loadAssets();
		} else {
			if (tempPM.hasResourceLanguageChanged()) {
				// the texts need reloading
				Log.i("MF", "Reloading PM assets on language change "+tempPM.getAssetLanguage()+" -> "+usrLang);
				tempPM.loadAssetTexts();
			}
		}
		
		if (tempSBM == null) {
			tempSBM = new SoundBankModel();
			tempSBM.setContext(context);
		}
		soundBank = tempSBM;
		// soundBank is assigned before updateFromFileSystem runs.
		tempSBM.updateFromFileSystem();
		
		tempPM.checkUnknownProductsBackground();
		
		// A restored product model that reports itself invalid reloads its assets.
		if (!tempPM.isValid()) {
			tempPM.loadAssets();
		}
		productModel = tempPM;
		// Must come after soundBank is assigned, since loadRingtoneList reads the sound bank
		// through getSoundBank.
		alarmModel.loadRingtoneList();
		Log.v("MF", "loaded");
	}

	public static synchronized void save() {
		Log.v("MF","save");
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier file, and the file stays private to the app.
			out = new ObjectOutputStream(context.openFileOutput(FILENAME, Context.MODE_PRIVATE));
			out.writeObject(soundBank);
			out.writeObject(productModel);
			out.writeObject(volumeModel);
			out.writeObject(alarmModel);
			out.writeObject(userModel);
			out.close();

		} catch (Throwable t) {
			Log.e("Models", "DB save error", t);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ioE) {
				// ignored
			}
		}
	}

	public static SoundBankModel getSoundBank() {
		return soundBank;
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		ModelFactory.context = context;
	}

	public static ProductModel getProductModel() {
		return productModel;
	}

	public static VolumeModel getVolumeModel() {
		return volumeModel;
	}

	public static AlarmModel getAlarmModel() {
		return alarmModel;
	}

	public static UserModel getUserModel() {
		return userModel;
	}

	public static boolean isValid() {
		// Needs staticInit to have run; true only when products are valid and the user model is
		// not a dummy.
		return productModel.isValid() && !userModel.isDummy();
	}

}
