/*
 * Offers three starting views for a schema: normalized, flattened or custom. It shows a preview
 * image and a description for the selected view, and a depth choice for the normalized one. OK
 * runs the matching run method, which builds an AnimatedSplashFrame, a SchemaToolFrame and a
 * SchemaLoadWorker from the connection settings stored in the fields, wires listeners and starts
 * the worker. If the splash's Running property turns false, the worker is cancelled and the parent
 * window reappears. When the worker reaches DONE, the splash and this window are disposed. A run
 * method returns true only for an invalid depth limit, which keeps this window open.
 */
package com.ellefen.schematool.ui;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.ellefen.schematool.engine.SchemaSession;

public class SchemaCreator extends ToolFrame
{
    private OpenSchemaDefinitionFrame parentFrame;
    public JLabel             previewLabel;
    public JTextArea          descriptionArea;
    public Image              normalizeImage;
    public Image              flattenImage;
    public Image              scratchImage;
    private JPanel            contentPanel;
    public String             configPath;
    public String             hostName;
    public int                portNumber;
    public String             databaseName;
    public String             userName;
    public String             password;
    public String             configOptions;
    /**
     * Mode codes passed to both AnimatedSplashFrame and SchemaLoadWorker to choose the kind of
     * view being built.
     */
    final int                 CUSTOM_MODE     = 1;
    final int                 FLATTENED_MODE  = 2;
    final int                 NORMALIZED_MODE = 3;
    /**
     * Groups Full and Limit so that exactly one depth option is selected; Full starts selected.
     */
    private final ButtonGroup depthGroup      = new ButtonGroup();
    private JLabel            depthLabel;
    private JRadioButton      fullDepthButton;
    private JRadioButton      limitDepthButton;
    private JTextField        limitField;
    /**
     * Static, so it is shared by all instances and refers to the button of the most recently
     * constructed window.
     */
    static JButton            okButton;

    public SchemaCreator(final OpenSchemaDefinitionFrame parentFrame,
                         String configPath,
                         String hostName,
                         int    portNumber,
                         String databaseName,
                         String userName,
                         String password,
                         String configOptions)
    {
        this.parentFrame = parentFrame;
        this.configPath  = configPath;
        this.hostName = hostName;
        this.portNumber  = portNumber;
        this.databaseName    = databaseName;
        this.userName    = userName;
        this.password = password;
        this.configOptions  = configOptions;

        setResizable(false);
        setTitle("Schema Tool");
        setIconImage(Toolkit.getDefaultToolkit().getImage(SchemaCreator.class.getResource("/images/form.png")));
        // Closing this window exits the whole application, whereas Cancel returns to the parent
        // frame outside command-line mode.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 695, 543);
        contentPanel = new JPanel();
        contentPanel.setBorder(null);
        setContentPane(contentPanel);
        contentPanel.setLayout(null);

        JLabel lblSelectAnInitial = new JLabel("Select an initial view for your data");
        lblSelectAnInitial.setBounds(6, 21, 375, 20);
        lblSelectAnInitial.setFont(new Font("Tahoma", Font.BOLD, 16));
        contentPanel.add(lblSelectAnInitial);

        depthLabel = new JLabel("Normalization Depth:");
        depthLabel.setBounds(135, 451, 123, 23);
        contentPanel.add(depthLabel);

        fullDepthButton = new JRadioButton("Full");
        fullDepthButton.setSelected(true);
        depthGroup.add(fullDepthButton);
        fullDepthButton.setBounds(258, 451, 71, 23);
        // Change listeners fire on every model change, including arming, pressing and rollover, so
        // each one checks isSelected before acting. Together they keep the limit field enabled
        // only while Limit is chosen.
        fullDepthButton.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent ce)
            {
                if (fullDepthButton.isSelected())
                    setLimitEnabled(false);
            }
        });
        contentPanel.add(fullDepthButton);

        limitDepthButton = new JRadioButton("Limit:");
        depthGroup.add(limitDepthButton);
        limitDepthButton.setBounds(333, 451, 87, 23);
        limitDepthButton.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent ce)
            {
                if (limitDepthButton.isSelected())
                    setLimitEnabled(true);
            }
        });
        contentPanel.add(limitDepthButton);

        limitField = new JTextField();
        // Starts at 1, the smallest limit runNormalized accepts, and disabled because Full is the
        // initial choice.
        limitField.setText("1");
        limitField.setBounds(449, 452, 40, 20);
        contentPanel.add(limitField);
        limitField.setColumns(10);
        limitField.setEnabled(false);

        final ButtonGroup viewGroup = new ButtonGroup();
        final JRadioButton customViewButton = new JRadioButton("Custom View");
        // The depth controls apply only to the normalized view, so the custom and flattened
        // buttons hide them.
        customViewButton.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent ce)
            {
                if (customViewButton.isSelected())
                    setDepthControlsVisible(false);
            }
        });
        final JRadioButton normalizedButton = new JRadioButton("Normalized View");
        normalizedButton.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent ce)
            {
                if (normalizedButton.isSelected())
                    setDepthControlsVisible(true);
            }
        });
        final JRadioButton flattenedButton = new JRadioButton("Flattened View");
        flattenedButton.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent ce)
            {
                if (flattenedButton.isSelected())
                    setDepthControlsVisible(false);
            }
        });
        // Action listeners update the description and preview only on user clicks. The setSelected
        // call at the end of the constructor does not fire them, so the initial text and image are
        // set directly.
        normalizedButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                descriptionArea.setText("Complex types will be normalized into a relational structure.");
                previewLabel.setIcon(new ImageIcon(normalizeImage));
                previewLabel.setVisible(true);
            }
        });
        viewGroup.add(flattenedButton);
        viewGroup.add(normalizedButton);
        viewGroup.add(customViewButton);
        flattenedButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                descriptionArea.setText("Complex types will be represented in a flattened three-tiered structure.");
                previewLabel.setIcon(new ImageIcon(flattenImage));
                previewLabel.setVisible(true);
            }
        });

        flattenedButton.setBounds(6, 88, 123, 23);
        contentPanel.add(flattenedButton);

        normalizedButton.setBounds(6, 62, 123, 23);
        contentPanel.add(normalizedButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setBounds(596, 479, 81, 23);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onCancel();
            }
        });
        customViewButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                descriptionArea.setText("A blank view that will allow you to manually add tables and columns.");
                previewLabel.setIcon(new ImageIcon(scratchImage));
                previewLabel.setVisible(true);
            }
        });
        customViewButton.setBounds(6, 114, 123, 23);
        contentPanel.add(customViewButton);

        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
              // A true result means a run method rejected the input and the window must stay.
              // Otherwise the window is hidden while the worker runs and disposed when the worker
              // finishes.
              boolean cancelled = false;
              if(customViewButton.isSelected())
              {
                cancelled = runCustom();
              }
              else if(normalizedButton.isSelected())
              {
                cancelled = runNormalized();
              }
              else if(flattenedButton.isSelected())
              {
                cancelled = runFlattened();
              }

              if (!cancelled)
              {
                hideWindow();
              }
            }
        });
        okButton.setBounds(521, 479, 65, 23);
        contentPanel.add(okButton);
        contentPanel.add(cancelButton);

        JPanel previewPanel = new JPanel();
        previewPanel.setBorder(null);
        previewPanel.setBounds(135, 62, 544, 351);
        contentPanel.add(previewPanel);

        // The three preview images are loaded once, and the view buttons swap them into
        // previewLabel.
        normalizeImage = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/images/normalize.png"));
        flattenImage = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/images/flatten.png"));
        scratchImage = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/images/scratch.png"));

        previewLabel = new JLabel(new ImageIcon(normalizeImage));
        previewPanel.add(previewLabel);

        descriptionArea = new JTextArea();
        descriptionArea.setFont(new Font("Tahoma", Font.PLAIN, 11));
        descriptionArea.setFocusable(false);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.setRows(2);
        descriptionArea.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        descriptionArea.setText("Complex types will be normalized into a relational structure.");
        descriptionArea.setOpaque(false);
        descriptionArea.setEditable(false);
        descriptionArea.setBounds(135, 424, 480, 20);
        contentPanel.add(descriptionArea);

        // Selecting normalized last fires its change listener, which shows the depth controls to
        // match the preview and description already set.
        normalizedButton.setSelected(true);
        positionRelativeTo(parentFrame);
        this.setVisible(true);
    }

    private final void setLimitEnabled(boolean enabled)
    {
      limitField.setEnabled(enabled);

    }

    private final void setDepthControlsVisible(boolean visible)
    {
      depthLabel.setVisible(visible);
      fullDepthButton.setVisible(visible);
      limitDepthButton.setVisible(visible);

      // Re-syncs the field's enabled state with the Limit button, so showing the controls again
      // restores the choice the user left.
      limitField.setEnabled(limitDepthButton.isSelected());
      limitField.setVisible(visible);
    }

    protected void hideWindow()
    {
      // Only hides the window; the worker's DONE listener disposes it later.
      setVisible(false);

    }

    public void onCancel()
    {
      // In command-line mode there is no parent window to go back to, so cancelling ends the
      // process.
      if(SchemaSession.commandLineMode)
      {
        System.exit(0);
      }

      parentFrame.setVisible(true);
      dispose();
    }

    private final boolean runFlattened()
    {
      final AnimatedSplashFrame splash = new AnimatedSplashFrame(FLATTENED_MODE, this);
      SchemaToolFrame          toolFrame    = new SchemaToolFrame(configPath, this);
      final SwingWorker worker = new SchemaLoadWorker(parentFrame,
                                                      toolFrame,
                                                      hostName,
                                                      portNumber,
                                                      databaseName,
                                                      userName,
                                                      password,
                                                      configOptions,
                                                      FLATTENED_MODE,
                                                      splash.progressBar);
      // The splash reports a user cancel by firing Running with false. The worker is then
      // cancelled with interruption and the parent window is shown again.
      splash.addPropertyChangeListener("Running", new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent event)
        {
          if(event.getNewValue().equals(false))
          {
            worker.cancel(true);
            splash.dispose();
            parentFrame.setVisible(true);
          }
        }
      });

      // This listener also receives progress events. Comparing the new value with DONE ignores
      // those, and DONE also arrives after a cancel.
      worker.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent event)
        {
          if(event.getNewValue().equals(SwingWorker.StateValue.DONE))
          {
            splash.dispose();
            dispose();
          }
        }
      });
      worker.execute();
      return false;
    }

    /**
     * Builds the splash, tool frame and worker before reading the depth limit. Full gives -1, and
     * Limit parses the field: "3" gives 3, while "0", "-2" or "abc" show an error and return true.
     */
    private final boolean runNormalized()
    {
      SchemaToolFrame toolFrame = new SchemaToolFrame(configPath, this.parentFrame);
      final AnimatedSplashFrame splash = new AnimatedSplashFrame(NORMALIZED_MODE, this);
      final SchemaLoadWorker worker = new SchemaLoadWorker(this.parentFrame,
                                                           toolFrame,
                                                           this.hostName,
                                                           this.portNumber,
                                                           this.databaseName,
                                                           this.userName,
                                                           this.password,
                                                           this.configOptions,
                                                           NORMALIZED_MODE,
                                                           splash.progressBar);
      // Same cancel handling as in the flattened run, but the worker is typed as SchemaLoadWorker
      // so that setDepthLimit can be called below.
      splash.addPropertyChangeListener("Running", new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent event)
        {
          if(event.getNewValue().equals(false))
          {
            worker.cancel(true);
            splash.dispose();
            parentFrame.setVisible(true);
          }
        }
      });
      worker.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent event)
        {
          if(event.getNewValue().equals(SwingWorker.StateValue.DONE))
          {
            splash.dispose();
            dispose();
          }
        }
      });

      // -1 stands for the full depth; a limit must be a positive number
      int depthLimit = -1;
      if (limitDepthButton.isSelected())
      {
        String depthStr = this.limitField.getText();
        try
        {
          depthLimit = Integer.parseInt(depthStr);
          if (depthLimit < 1)
          {
            // The splash and the tool frame are built before validation, so they are disposed
            // here. Returning true keeps this window open for correction.
            splash.dispose();
            toolFrame.dispose();
            showDepthError();
            return true;
          }
        }
        catch(NumberFormatException nfe)
        {
          splash.dispose();
          toolFrame.dispose();
          showDepthError();
          return true;
        }
      }
      // The depth limit must be set before execute() starts the worker.
      worker.setDepthLimit(depthLimit);
      worker.execute();
      return false;
    }

    /**
     * Shown for any limit text that is not an integer of at least 1.
     */
    private final void showDepthError()
    {
      JOptionPane.showMessageDialog(new JFrame(), 
                                    "Error: the contents of \"Levels\" must be a number greater than zero.",
                                    "Normalization Error",
                                    JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Same flow as the flattened run, using CUSTOM_MODE; no depth limit is given to the worker.
     */
    private final boolean runCustom()
    {
      final AnimatedSplashFrame splash = new AnimatedSplashFrame(CUSTOM_MODE, this);
      SchemaToolFrame          toolFrame    = new SchemaToolFrame(configPath, this);

      final SwingWorker worker = new SchemaLoadWorker(parentFrame,
                                                      toolFrame,
                                                      hostName,
                                                      portNumber,
                                                      databaseName,
                                                      userName,
                                                      password,
                                                      configOptions,
                                                      CUSTOM_MODE,
                                                      splash.progressBar);
      splash.addPropertyChangeListener("Running", new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent event)
        {
          if(event.getNewValue().equals(false))
          {
            worker.cancel(true);
            splash.dispose();
            parentFrame.setVisible(true);
          }
        }
      });

      worker.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent event)
        {
          if(event.getNewValue().equals(SwingWorker.StateValue.DONE))
          {
            splash.dispose();
            dispose();
          }
        }
      });
      // Returns false at once; the DONE listener closes the window later.
      worker.execute();
      return false;
    }
}
