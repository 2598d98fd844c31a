/*
 * Draws a bar chart of an int array onto a 600x300 transparent ARGB image and writes it as a PNG
 * file. Only constants are shared, so generate keeps no state between calls, and getGenerator
 * lazily creates the single instance under the class lock. Each value becomes a bar scaled against
 * the largest value, with the value written above the bar and its index below; the x axis is drawn
 * last, over the bar bases.
 */
package it.sirius.reports;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Istogramma dei km percorsi per livello di assistenza (0..5) per la seconda pagina del report,
 * disegnato con Java2D e salvato come PNG.
 */
public class HistogramGenerator {

	private static final int WIDTH = 600;
	private static final int HEIGHT = 300;
	private static final int MARGIN = 40;
	private static final Color BAR_COLOR = new Color(0xD0, 0x10, 0x1E);

	private static HistogramGenerator generator = null;

	private HistogramGenerator() {
	}

	public static synchronized HistogramGenerator getGenerator() {
		if (generator == null) {
			generator = new HistogramGenerator();
		}
		return generator;
	}

	/**
	 * Una barra per valore, etichettata con l'indice (livello) sotto e il valore sopra.
	 */
	public void generate(int[] values, String pngPath) throws IOException {
		// sfondo trasparente: nella pagina il grafico sta sopra report_grid_values.png
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
			FontMetrics fm = g.getFontMetrics();

			// max starts at 1, so an all-zero or all-negative array gives no division by zero and
			// every bar gets height 0.
			int max = 1;
			for (int v : values) {
				max = Math.max(max, v);
			}

			// baseY = 300 - 40 = 260 and plotHeight = 220; with 6 values slot = 520 / 6 = 86 and
			// barWidth = 57. An empty array gives slot 520, draws no bars and only the axis.
			int baseY = HEIGHT - MARGIN;
			int plotHeight = baseY - MARGIN;
			int slot = (WIDTH - 2 * MARGIN) / Math.max(1, values.length);
			int barWidth = slot * 2 / 3;

			for (int i = 0; i < values.length; i++) {
				// The long product cannot overflow for large values, and negative values are drawn
				// with height 0 while their label still shows the sign. Example: max 400, value
				// 100 gives 100 * 220 / 400 = 55 px.
				int h = (int) ((long) Math.max(0, values[i]) * plotHeight / max);
				// Centres the bar in its slot: for i = 1, x = 40 + 86 + (86 - 57) / 2 = 140.
				int x = MARGIN + i * slot + (slot - barWidth) / 2;
				g.setColor(BAR_COLOR);
				g.fillRect(x, baseY - h, barWidth, h);

				g.setColor(Color.BLACK);
				String value = String.valueOf(values[i]);
				g.drawString(value, x + (barWidth - fm.stringWidth(value)) / 2, baseY - h - 5);
				String level = String.valueOf(i);
				g.drawString(level, x + (barWidth - fm.stringWidth(level)) / 2, baseY + fm.getAscent() + 5);
			}

			// asse x
			g.setColor(Color.DARK_GRAY);
			g.setStroke(new BasicStroke(2));
			g.drawLine(MARGIN, baseY, WIDTH - MARGIN, baseY);
		} finally {
			// Disposing in finally releases the graphics context even when drawing throws.
			g.dispose();
		}

		// ImageIO.write returns false rather than throwing when no PNG writer exists, so that case
		// is turned into an IOException here.
		if (!ImageIO.write(img, "png", new File(pngPath))) {
			throw new IOException("Nessun writer PNG disponibile");
		}
	}
}
