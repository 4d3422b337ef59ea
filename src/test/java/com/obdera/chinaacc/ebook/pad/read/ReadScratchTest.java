package com.obdera.chinaacc.ebook.pad.read;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obdera.chinaacc.ebook.pad.StubServerRule;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.read.model.ReadPaints;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.read.model.ReadDataManager;
import com.obdera.chinaacc.ebook.pad.read.view.ReadView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ReadScratchTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void setUp() throws Exception {
		ReadBooks.reset();
	}

	@Test
	public void shot() throws Exception {
		ReadBooks.signIn();
		ReadBooks.buy("9001");
		ReadActivity read = ReadBooks.open("9001", true).get();
		ReadBooks.idle(1000);

		android.widget.SeekBar bar = read.findViewById(R.id.seekbar);
		bar.setProgress(3);
		org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		ReadBooks.waitChapter(read, 3);
		for (Object p : ReadDataManager.getInstance().getItems().get(3).pages) System.out.println("EL " + p.getClass().getSimpleName() + " " + ((com.obdera.chinaacc.ebook.pad.read.drawing.PageElement) p).text);
		View root = read.getWindow().getDecorView();
		System.out.println("SIZE " + root.getWidth() + "x" + root.getHeight() + " screen " + ReadPaints.screenWidth + "x" + ReadPaints.screenHeight + " d=" + ReadPaints.density + " content=" + ReadPaints.contentRect);
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("/tmp/readtest-shot.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
