/*
 * Shows an undecorated splash window with a looping image animation, a progress bar and a Cancel
 * button. The constructor's flag picks the title, the first frame and the animation: 1 gives
 * custom frames every 250 ms, 2 gives flat frames and 3 gives normal frames every 175 ms. Any
 * other value shows the "Normalizing Schema" title with the first custom frame and starts no
 * timer. Cancel only fires a "Running" property change, so listeners on this frame must react, and
 * dispose is what stops the timer.
 */
package com.ellefen.schematool.ui;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

@SuppressWarnings("serial")
public class AnimatedSplashFrame extends ToolFrame {
	private JPanel contentPanel;
	public JLabel iconLabel;
	/**
	 * Public, so other classes can set its value and text; the constructor leaves the default
	 * value and the string "Detecting Data...".
	 */
	public JProgressBar progressBar;
	/**
	 * Set only by animate and stopped in dispose; it stays null when the flag starts no animation.
	 */
	private Timer timer;
	/**
	 * Field initializers run in declaration order before the constructor body, so toolkit and
	 * frameClass must stay above the three frame arrays that use them.
	 */
	final Toolkit toolkit = Toolkit.getDefaultToolkit();
	final Class<? extends AnimatedSplashFrame> frameClass = getClass();
	/**
	 * Frames in playback order; the constructor shows index 0 first, and animate works from the
	 * array length, so adding or removing frames needs no other change.
	 */
	final Image[] normalFrames = {
			toolkit.getImage(frameClass.getResource("/images/norm_frame1.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame2.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame3.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame4.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame5.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame6.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame7.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame8.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame9.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame10.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame11.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame12.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame13.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame14.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame15.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame16.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame17.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame18.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame19.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame20.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame21.png")),
			toolkit.getImage(frameClass.getResource("/images/norm_frame22.png"))
	};
	
	final Image[] flatFrames = {
			toolkit.getImage(frameClass.getResource("/images/flat_frame1.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame2.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame3.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame4.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame5.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame6.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame7.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame8.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame9.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame10.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame11.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame12.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame13.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame14.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame15.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame16.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame17.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame18.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame19.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame20.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame21.png")),
			toolkit.getImage(frameClass.getResource("/images/flat_frame22.png"))
	};
	
	final Image[] customFrames = {
			toolkit.getImage(frameClass.getResource("/images/custom_frame1.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame2.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame3.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame4.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame5.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame6.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame7.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame8.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame9.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame10.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame11.png")),
			toolkit.getImage(frameClass.getResource("/images/custom_frame12.png"))
	};
	public AnimatedSplashFrame(int flag, ToolFrame parent) {
		// parent is dereferenced here, so it must not be null; its graphics configuration is
		// handed to ToolFrame's constructor.
		super(parent.getGraphicsConfiguration());
		setUndecorated(true);
		setBackground(Color.WHITE);
		if (flag == 1){
			setTitle("Schema Tool");
		}else {
			if (flag == 2) {
				setTitle("Flattening Schema");
				
			}else {
				setTitle("Normalizing Schema");
			}
		}
		Toolkit.getDefaultToolkit().createImage("images/spark_icon.png");
		setIconImage(Toolkit.getDefaultToolkit().getImage(AnimatedSplashFrame.class.getResource("/images/form.png")));
		setResizable(false);
		// Closing this window through the window system ends the whole application, not only the
		// splash.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 475, 240);
		contentPanel = new JPanel();
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setBorder(new LineBorder(new Color(0, 0, 0), 2));
		setContentPane(contentPanel);
		contentPanel.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		panel.setBounds(10, 11, 450,165);
		contentPanel.add(panel);
		
		// The first frame is chosen separately from the title and animation, with a different
		// fallback: flag 1 and unknown flags both show customFrames[0].
		if (flag == 3) {
			iconLabel = new JLabel(new ImageIcon(normalFrames[0]));
		}else {
			if (flag == 2) {
				iconLabel = new JLabel(new ImageIcon(flatFrames[0]));
			}
			else {
				iconLabel = new JLabel(new ImageIcon(customFrames[0]));
			}
		}
		
		panel.add(iconLabel);
		
		
		JButton canButton = new JButton("Cancel");
		// Cancel runs only on a mouse click on the button; keyboard activation fires action
		// events, which nothing here listens for.
		canButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e){
				cancel();
			}
		});
		canButton.setBounds(382, 203, 78, 23);
		canButton.setFocusPainted(false);
		contentPanel.add(canButton);
		iconLabel.setVisible(true);
		
		// Centers the window on the screen, replacing the 100,100 position from setBounds.
		setLocationRelativeTo(null);
		this.setVisible(true);
		
		//progress bar
		progressBar = new JProgressBar();
		progressBar.setBounds(10, 182, 450, 14);
		contentPanel.add(progressBar);
		progressBar.setVisible(true);
		progressBar.setString("Detecting Data...");
		progressBar.setStringPainted(true);
		
                //depending on the type of splash screen specified - create the relevant animation timer
		if (flag == 1) animate(customFrames,250); 
		else {
			// Flags other than 1, 2 and 3 start no timer, so the first frame stays static.
			if( flag == 2) animate(flatFrames, 175);
			else if(flag ==3) animate(normalFrames, 175);
		}
	}

	/**
	 * Starts a Swing timer that swaps the icon every speed milliseconds on the event thread, until
	 * the splash is disposed. One full loop takes 22 x 175 = 3850 ms for flat or normal, and 12 x
	 * 250 = 3000 ms for custom.
	 */
	private final void animate(final Image[] frames, int speed){
		ActionListener taskPerformer = new ActionListener() {
			// The counter lives in this listener, so each animate call keeps its own frame
			// position.
			private int i = 0;
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The constructor already shows frame 0, so the first tick moves to frame 1; with
				// 22 frames i runs 1 to 21, then wraps to 0, showing every frame once per loop.
				if (i < (frames.length - 1)) {
					i++;
				}else {
					i = 0;
				}
				iconLabel.setIcon(new ImageIcon(frames[i]));
			}
		};
		// A Swing timer fires on the event dispatch thread, so the listener can call setIcon
		// directly.
		timer = new Timer(speed, taskPerformer);
		timer.start();
	}

	@Override
	public void dispose() {
		// Stopping the timer keeps it from firing into a disposed frame; the null check covers
		// flags that never called animate.
		if (null != timer) timer.stop();
		super.dispose();
	}
	
	private final void cancel(){
		// Old and new values differ, so PropertyChangeListeners registered on this frame for
		// "Running" or for all properties are notified; the frame itself neither closes nor stops
		// its timer here.
		this.firePropertyChange("Running", true, false);
	}
}
