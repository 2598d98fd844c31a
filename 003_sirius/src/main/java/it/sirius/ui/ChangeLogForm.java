/*
 * A side window that shows a text document beside a parent frame. The constructor places the
 * window and builds a read-only scrolling text area. showContent then fetches the text, trying the
 * first location and falling back to the second, and makes the window visible only if one of them
 * gave a stream.
 */
package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class ChangeLogForm extends JFrame
{
	private static final long serialVersionUID = 8624999322584228037L;
	private JTextArea textArea;
	
	public ChangeLogForm(JFrame parent)
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// The window sits 10 px right of the parent's right edge and is centred vertically on the
		// screen using the parent's height, plus 14. For example, with a 1080 px screen and a 505
		// px parent: y = 540 - 252 + 14 = 302.
		setBounds(parent.getX() + parent.getWidth() + 10, (d.height / 2) - (parent.getHeight() / 2) + 14, 350, parent.getHeight() + 5);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/logo.png")));
		setTitle(Loader.messageBundle.getString("changelog.title"));
		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().setLayout(new BorderLayout());
		textArea = new JTextArea();
		textArea.setEditable(false);
		((DefaultCaret) textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		JScrollPane scrollPane = new JScrollPane(textArea);
		// BorderLayout resizes the pane to fill the centre when the frame is laid out, so these
		// bounds only last until that layout.
		scrollPane.setBounds(10, 10, getWidth()-25, getHeight() - 48);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	public void showContent(String contentUrl, String defaultUrl)
	{
		InputStream clStream = Utils.getInputStreamContent(contentUrl, false);
		// A null stream means the primary content could not be obtained, so the default location
		// is tried instead.
		if (clStream == null)
		{
			clStream = Utils.getInputStreamContent(defaultUrl, false);
		}
		// If both locations give null, nothing is shown and the window stays hidden.
		if (clStream != null)
		{
		    // Reading by lines and joining with "\n" makes line endings uniform and drops any
		    // trailing line break.
		    String content = new BufferedReader(new InputStreamReader(clStream, StandardCharsets.UTF_8))
		    		  .lines().collect(Collectors.joining("\n"));
		    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		    String utf8EncodedString = new String(bytes, StandardCharsets.UTF_8);
			textArea.setText(utf8EncodedString);
			setVisible(true);
		}
	}
}
