package it.sirius.ui.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import it.sirius.Loader;
import it.sirius.StandIns;
import it.sirius.ui.panels.interfaces.PanelInterface;

/**
 * The Manager panel on a unit whose manufacturer circumference reads empty: moving the slider
 * writes no circumference (there is nothing to take the percent of) and says so.
 */
class ManagerPanelCircumferenceTest {

	@Test
	void sliderWritesNothingWithoutManufacturerCircumference() throws Exception {
		// An empty manufacturer circumference, with the written circumference starting at 2200.
		try (StandIns.Device device = StandIns.device("circCostruttore[mm]=")) {
			DealerSession.start();
			try {
				PanelInterface manager = DealerSession.toManager();
				JSlider slider = DealerSession.find(manager, JSlider.class, s -> true);
				// Queued on the event thread, because the write shows a modal dialog.
				SwingUtilities.invokeLater(() -> slider.setValue(-4));
				assertEquals(Loader.messageBundle.getString("loader.message.write_ko"), DealerSession.dialogMessage());
				// Still the starting value: the write was refused and nothing was written.
				assertEquals("2200", device.get("circonferenza[mm]"));
			} finally {
				DealerSession.stop();
			}
		}
	}
}
