/*
 * Builds a fixed-size about window whose labels and text block are placed by absolute bounds, and
 * shows a build identifier read from a properties resource on the classpath. All of this happens
 * once, in the constructor: if loading the properties throws, showMessage reports the error and
 * the label keeps its fallback text.
 */
package com.ellefen.schematool.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public class AboutFrame extends ToolFrame{
	private static final long serialVersionUID = 1L;
	private JPanel contentPanel;
	public AboutFrame() {
		setResizable(false);
		setBackground(Color.WHITE);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setTitle("About Acme Connect Schema Definition Tool");
		Toolkit.getDefaultToolkit().createImage("images/form.png");
		setIconImage(Toolkit.getDefaultToolkit().getImage(AboutFrame.class.getResource("/images/form.png")));
		setBounds(100, 100, 450, 229);
		contentPanel = new JPanel();
		contentPanel.setBackground(Color.WHITE);
		setContentPane(contentPanel);
		// With a null layout nothing is sized automatically, so every child needs explicit bounds
		// and any change to window or text size means editing these numbers by hand.
		contentPanel.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		panel.setBounds(10, 11, 414, 179);
		contentPanel.add(panel);
		panel.setLayout(null);
		
		JLabel tLabel = new JLabel("Schema Definition Tool");
		tLabel.setBounds(10, 11, 302, 14);
		panel.add(tLabel);
		
		JLabel lblProgressdatadirect = new JLabel("Acme Connect");
		lblProgressdatadirect.setBounds(10, 36, 302, 14);
		panel.add(lblProgressdatadirect);
		
		JTextArea txtrProgressSoftwareCorporation = new JTextArea("\u00a9 Acme Labs Inc. 1988-2014\nAll Rights Reserved\n100 Example Street\nSpringfield, XX, 00000");
		txtrProgressSoftwareCorporation.setEditable(false);
		txtrProgressSoftwareCorporation.setFont(new Font("Arial", Font.PLAIN, 10));
		txtrProgressSoftwareCorporation.setBounds(10, 61, 217, 67);
		panel.add(txtrProgressSoftwareCorporation);
		
		Properties props = new Properties();
		// Stays as shown if anything in the try block throws before the assignment below; for
		// example, a missing resource makes getResourceAsStream return null and load then throws.
		String buildString = "Build Number Not Found";
		try {
			InputStream ipStream = AboutFrame.class.getResourceAsStream("/com/ellefen/schematool/schematool.properties");
			props.load(ipStream);
			// Properties.getProperty returns null for a missing key, so a file without buildid
			// shows "Build Number: null" rather than the fallback.
			buildString = props.getProperty("buildid");
			ipStream.close();
		} catch(Exception ex){
			showMessage(
					this,
					"Schema Fetch Error!",
					"The program has encountered an error fetching the .properties file. ",
					ex.getMessage());
		}
		
		JLabel lblBuildNumber = new JLabel("Build Number: " + buildString);
		lblBuildNumber.setBounds(10, 140, 302, 14);
		panel.add(lblBuildNumber);
	}
}
