/*
 * Packs a config XML and a CSV into a temporary apk and gives XmlParser a context that reads its
 * assets from there. Parsing with loop expansion on must replace the loop element with one segment
 * per kept CSV row. Row values fill the @cat@ and @n@ placeholders, and @lang@ comes from the main
 * variable provider. The parent sequence's fadeIn carries over to the expanded children. The
 * assertions check the resulting children in order.
 */
package com.welrelia.xml;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.welrelia.onatoucha.deepsleeplight.PlayerApplication;
import com.welrelia.onatoucha.generator.config.item.GeneratorConfig;
import com.welrelia.onatoucha.generator.config.item.GeneratorItem;
import com.welrelia.onatoucha.generator.config.item.Segment;
import com.welrelia.onatoucha.generator.config.item.Sequence;
import com.welrelia.xml.model.BaseItem;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job 19: XmlParser with loop expansion. The app ships no CSV asset, so this test packs its own
 * assets into a small apk and gives the parser a context whose AssetManager reads that apk.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The app's context, with these assets (name, content, name, content...) instead of its own. */
	private Context contextWithAssets(String... files) throws Exception {
		File apk = folder.newFile("assets.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// Arguments come in name and content pairs; an odd count would make files[i + 1]
			// throw.
			for (int i = 0; i < files.length; i += 2) {
				// Entries go under assets/, where the AssetManager looks for an apk's assets.
				zip.putNextEntry(new ZipEntry("assets/" + files[i]));
				zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		// AssetManager's own constructor and addAssetPath (hidden, in android-all)
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Everything else comes from the real application; only getAssets is swapped.
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	@Test
	public void loopRowsFromACsvAssetExpandIntoItsPlaceInTheParent() throws Exception {
		Context context = contextWithAssets(
				"config.xml", "<generator-config><sequence fadeIn='7'>"
						+ "<segment file='first'/>"
						+ "<loop file='rows' variables='cat,n' offset='1' length='3'>"
						+ "<segment category='@cat@' file='nature/@cat@/@n@-@lang@'/>"
						+ "</loop>"
						+ "<segment file='last'/>"
						+ "</sequence></generator-config>",
				"rows.csv", "pluie,1\nmer,2\ntoo,many,columns\neaux,3\natmo,4\n");
		// The main variable provider is what supplies @lang@, which the assertions read back
		// through getLang.
		XmlParser parser = new XmlParser(context, PlayerApplication.getMainVariableProvider());
		parser.setLoopExpansion(true);
		parser.addClassModel("generator-config", GeneratorConfig.class);
		parser.addClassModel("sequence", Sequence.class);
		// No class model is registered for loop: with expansion on, the loop element becomes its
		// rows' segments and no loop item appears among the children.
		parser.addClassModel("segment", Segment.class);

		BaseItem root = parser.parseAsset("config.xml");

		// offset 1 and length 3 keep rows 1 to 3; the row of the wrong width counts but adds nothing
		List<BaseItem> children = root.getChildren().get(0).getChildren();
		// dump serves as the failure message, so a wrong count prints the whole parsed tree.
		Assert.assertEquals(root.dump(), 4, children.size());
		String lang = PlayerApplication.getLang();
		Assert.assertEquals("first", ((GeneratorItem) children.get(0)).file());
		Assert.assertEquals("mer", ((GeneratorItem) children.get(1)).category());
		Assert.assertEquals("nature/mer/2-" + lang, ((GeneratorItem) children.get(1)).file());
		Assert.assertEquals("nature/eaux/3-" + lang, ((GeneratorItem) children.get(2)).file());
		// The eaux segment sets no fadeIn of its own, so the 7 comes from the sequence.
		Assert.assertEquals(7, ((GeneratorItem) children.get(2)).fadeIn());
		Assert.assertEquals("last", ((GeneratorItem) children.get(3)).file());
	}
}
