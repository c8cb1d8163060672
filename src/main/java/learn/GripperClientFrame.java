/*
 * Builds a small undecorated Swing window for driving a robotic gripper through a GripperClient,
 * and provides the launcher that creates both. main checks an optional IPv4 address and window
 * position. On the event dispatch thread it then creates the client, starts a 100 ms timer that
 * calls the client's update method, and shows the frame. Inside the frame, synchroTimer copies
 * position, object detection, driver details and status from the client into the widgets every 100
 * ms, and it picks which card of basicPanel is shown. Open and close move the gripper only while
 * held; force and speed buttons ramp a local setpoint on a 10 ms timer and send it on release,
 * pausing the periodic force/speed refresh meanwhile.
 */
package learn;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A simple GUI for testing the robotic gripper.
 */
public class GripperClientFrame extends javax.swing.JFrame {

   /**
    * Visibility states of the main panel below the visibility button.
    */
   private enum Controls {

      /**
       * Main panel is hidden
       */
      HIDDEN,
      /**
       * Main panel is visible with the basic controls
       */
      BASIC,
      /**
       * Main panel is visible with additional controls
       */
      ADVANCED;
   }
   // TIMERS
   private Timer synchroTimer;
   /**
    * Fires every 10 ms while a force button is held, and each tick steps forceSetpoint; the
    * mouse-pressed handlers start it and the mouse-released handlers stop it.
    */
   private Timer adjustForceTimer;
   /**
    * Speed counterpart of adjustForceTimer, stepping speedSetpoint every 10 ms between press and
    * release.
    */
   private Timer adjustSpeedTimer;
   /**
    * Ticks since the current press began, shared by both adjust timers; every press handler resets
    * it to 0, and it decides when the ramp switches from fine to coarse steps.
    */
   private int incrementCounter;
   /**
    * Direction of the current ramp: true adds, false subtracts. The press handler sets it and each
    * tick reads it.
    */
   private boolean incrementPositive;
   
   /**
    * {@link GripperClient} object that controls the gripper.
    */
   private GripperClient gripper;

   /**
    * Force value being ramped while a force button is held. It is seeded from the client on press,
    * kept within 0..255 by the tick handler, and sent to the client on release.
    */
   private int forceSetpoint;
   /**
    * Speed value being ramped while a speed button is held, handled the same way as forceSetpoint.
    */
   private int speedSetpoint;

   /**
    * Default window position when no position argument is given; the window sits here while the
    * main panel is hidden.
    */
   private static final int defaultXPosition = 400;
   private static final int defaultYPosition = 0;

   /**
    * Location of the window while the main panel is shown.
    */
   private Point frameLocationVisible;
   /**
    * Location of the window while the main panel is hidden.
    */
   private Point frameLocationHidden;


   /**
    * State the main panel is switched to on the next toggle.
    */
   private Controls controls;

   /**
    * Shows or hides the main panel according to {@link #controls} and moves the window.
    */
   private void updateControlsVisibility() {
      // The frame stays hidden while its content, size and location change, and is shown again at
      // the end.
      setVisible(false);

      // controls holds the state to switch to. BASIC shows the panel and arms the next click to
      // hide it, and HIDDEN hides it and arms the next click to show it. ADVANCED falls to
      // default, which changes nothing before the final pack.
      switch (controls) {
         case BASIC:
            toFront();
            // The taller maximum size (133x52) is used while the panel is shown and the minimum
            // (133x30) while it is hidden, so the button changes height with the state.
            basicAdvancedButton.setPreferredSize(basicAdvancedButton.getMaximumSize());
            basicAdvancedButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/gripper-Open-18avril2016-1.png"))); // NOI18N
            mainPanel.setVisible(true);
            // Pack before moving, so the frame already has its new size when it is placed at the
            // shifted location.
            pack();
            setLocation(frameLocationVisible);
            controls = Controls.HIDDEN;
            break;

         case HIDDEN:
            basicAdvancedButton.setPreferredSize(basicAdvancedButton.getMinimumSize());
            basicAdvancedButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/gripper-18avril2016-1.png"))); // NOI18N
            mainPanel.setVisible(false);
            pack();
            setLocation(frameLocationHidden);
            controls = Controls.BASIC;
            break;

         default:
            break;
      }

      // Repack after the location change, before the frame is made visible again.
      pack();
      setVisible(true);
   }

   public GripperClientFrame(GripperClient gripper) {
      // Places the hidden-state window at the default position (400, 0).
      this(gripper, defaultXPosition, defaultYPosition);
   }

   /**
    * initComponents must run first, because the size calculation below reads widths from the
    * packed components and the handlers use the widgets it creates. The constructor ends with the
    * panel hidden and the next toggle set to show it.
    */
   public GripperClientFrame(GripperClient gripper, int xPosition, int yPosition) {
      initComponents();

      this.gripper = gripper;

      // Geometric calculations
      System.out.println(mainPanel.getSize());
      // Writes the packed sizes that the calculation below relies on to standard output.
      System.out.println(basicAdvancedButton.getSize());

      frameLocationHidden = new Point(xPosition, yPosition);
      // The shown-panel location moves left by the panel width minus the button width. For
      // example, with x = 400, a 133 px button and a 400 px wide main panel, the visible x is 400
      // - (400 - 133) = 133. A frame as wide as the panel then ends at 533, the same right edge as
      // the 133 px hidden frame at 400.
      frameLocationVisible = new Point(frameLocationHidden.x - (mainPanel.getSize().width - basicAdvancedButton.getSize().width), frameLocationHidden.y);

      setLocation(frameLocationHidden);
      // Starting at HIDDEN makes the call below hide the panel at frameLocationHidden and leaves
      // controls at BASIC, so the first click on the visibility button shows the panel.
      controls = Controls.HIDDEN;
      updateControlsVisibility();

      driverStateLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
      driverVersionLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
      driverStateTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
      driverVersionTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));

      // Every 100 ms this refreshes the status widgets. Force and speed fields are refreshed only
      // while no adjust button is held, so the client's value does not overwrite the ramped value
      // being shown.
      synchroTimer = new Timer(100, new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            timerActionPerformed(evt);
            if (updateForceSpeed) {
               timerRefreshForceSpeedSetpointsActionPerformed(evt);
            }
         }
      });
      synchroTimer.start();

      // The adjust timers are created here but not started; the force and speed press handlers
      // start them.
      adjustForceTimer = new Timer(10, new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            timerForceActionPerformed(evt);
         }
      });

      adjustSpeedTimer = new Timer(10, new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            timerSpeedActionPerformed(evt);
         }
      });
   }

   /**
    * Runs every 10 ms while a force button is held. The first 20 ticks step by 1 and later ticks
    * by 10, and the result is clamped to 0..255 and shown. Holding increase from 100 gives 120
    * after 20 ticks, then 130, 140 and so on, reaching 260 on tick 34, which the clamp turns into
    * 255. Nothing is sent to the client until release.
    */
   private void timerForceActionPerformed(java.awt.event.ActionEvent evt) {
      int increment;
      if (incrementCounter++ < 20) {
         increment = 1;
      } else {
         increment = 10;
      }
      if (incrementPositive) {
         forceSetpoint += increment;
      } else {
         forceSetpoint -= increment;
      }
      if (forceSetpoint < 0) {
         forceSetpoint = 0;
      } else if (forceSetpoint > 255) {
         forceSetpoint = 255;
      }
      forceTextField.setText(String.valueOf(forceSetpoint));
   }

   /**
    * Same ramp as timerForceActionPerformed, applied to speedSetpoint and the speed field. It
    * shares incrementCounter and incrementPositive with the force ramp.
    */
   private void timerSpeedActionPerformed(java.awt.event.ActionEvent evt) {
      int increment;
      if (incrementCounter++ < 20) {
         increment = 1;
      } else {
         increment = 10;
      }
      if (incrementPositive) {
         speedSetpoint += increment;
      } else {
         speedSetpoint -= increment;
      }
      if (speedSetpoint < 0) {
         speedSetpoint = 0;
      } else if (speedSetpoint > 255) {
         speedSetpoint = 255;
      }
      speedTextField.setText(String.valueOf(speedSetpoint));
   }

   /**
    * Polls the client for the values shown in the setpoints row and the driver info, and chooses
    * the card of basicPanel from the gripper status.
    */
   private void timerActionPerformed(java.awt.event.ActionEvent evt) {
      posTextField.setText(String.valueOf(gripper.getPosition()));
      // An enabled radio button shows the detected icon; a disabled one shows the not-detected
      // icon set in initComponents.
      objectRadioButton.setEnabled(gripper.getObject());
      driverStateTextField.setText(gripper.getDriverStatus());
      driverVersionTextField.setText(gripper.getDriverVersion());

      GripperClient.Status gripperStatus = gripper.getStatus();
      // Card names map to panels as registered in initComponents. "activatedCard" is resetPanel
      // with the open, close, force and speed controls, "resetCard" is activatedPanel with the
      // activate and auto-release buttons, and "infoCard" is driverInfoPanel.
      CardLayout cl = (CardLayout) basicPanel.getLayout();
      switch (gripperStatus) {
         case ACTIVATED:
            cl.show(basicPanel, "activatedCard");
            break;

         case RESET:
         case ACTIVATING:
            cl.show(basicPanel, "resetCard");
            break;

         // Any status other than the three above shows the driver info card.
         default:
            cl.show(basicPanel, "infoCard");
            break;
      }
   }

   /**
    * Shows the client's current speed and force; synchroTimer calls this only while
    * updateForceSpeed is true.
    */
   private void timerRefreshForceSpeedSetpointsActionPerformed(java.awt.event.ActionEvent evt) {
      speedTextField.setText(String.valueOf(gripper.getSpeed()));
      forceTextField.setText(String.valueOf(gripper.getForce()));
   }

   
   /**
    * False while a force or speed button is held, so synchroTimer leaves the ramped values in the
    * text fields. The release handlers set it back to true after sending the setpoint.
    */
   private boolean updateForceSpeed = true;
   
   /** This method is called from within the constructor to
    * initialize the form.
    * WARNING: Do NOT modify this code. The content of this method is
    * always regenerated by the Form Editor.
    */
   @SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      visibilityButtonPanel = new javax.swing.JPanel();
      // Filler with zero minimum and preferred width but a very large maximum width; it takes the
      // spare width to the left of the visibility button, pushing the button to the right.
      filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
      basicAdvancedButton = new javax.swing.JButton();
      mainPanel = new javax.swing.JPanel();
      basicPanel = new javax.swing.JPanel();
      activatedPanel = new javax.swing.JPanel();
      jButtonActivate = new javax.swing.JButton();
      jButtonAutoreleaseOpen = new javax.swing.JButton();
      jButtonAutoreleaseClose = new javax.swing.JButton();
      resetPanel = new javax.swing.JPanel();
      jButtonClose = new javax.swing.JButton();
      jButtonOpen = new javax.swing.JButton();
      jPanel2 = new javax.swing.JPanel();
      decreaseForceButton = new javax.swing.JButton();
      increaseForceButton = new javax.swing.JButton();
      decreaseSpeedButton = new javax.swing.JButton();
      increaseSpeedButton = new javax.swing.JButton();
      driverInfoPanel = new javax.swing.JPanel();
      driverVersionLabel = new javax.swing.JLabel();
      driverVersionTextField = new javax.swing.JTextField();
      driverStateLabel = new javax.swing.JLabel();
      driverStateTextField = new javax.swing.JTextField();
      filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0));
      jLabel4 = new javax.swing.JLabel();
      setpointsPanel = new javax.swing.JPanel();
      objectRadioButton = new javax.swing.JRadioButton();
      posLabel = new javax.swing.JLabel();
      posTextField = new javax.swing.JTextField();
      speedLabel = new javax.swing.JLabel();
      speedTextField = new javax.swing.JTextField();
      forceLabel = new javax.swing.JLabel();
      forceTextField = new javax.swing.JTextField();
      filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 30), new java.awt.Dimension(0, 30), new java.awt.Dimension(32767, 20));

      // Closing the frame exits the JVM, which also ends the client update timer started in main.
      setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
      setTitle("SimpleGUI");
      // Undecorated, so the window has no title bar; its placement comes from the setLocation
      // calls in this class.
      setUndecorated(true);
      setResizable(false);

      visibilityButtonPanel.setBorder(null);
      visibilityButtonPanel.setDoubleBuffered(false);
      visibilityButtonPanel.setLayout(new javax.swing.BoxLayout(visibilityButtonPanel, javax.swing.BoxLayout.LINE_AXIS));
      visibilityButtonPanel.add(filler1);

      basicAdvancedButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/gripper-18avril2016-1.png"))); // NOI18N
      basicAdvancedButton.setBorderPainted(false);
      basicAdvancedButton.setFocusPainted(false);
      basicAdvancedButton.setMaximumSize(new java.awt.Dimension(133, 52));
      basicAdvancedButton.setMinimumSize(new java.awt.Dimension(133, 30));
      basicAdvancedButton.setPreferredSize(new java.awt.Dimension(133, 30));
      basicAdvancedButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            basicAdvancedButtonActionPerformed(evt);
         }
      });
      visibilityButtonPanel.add(basicAdvancedButton);

      // The visibility button row sits at the top of the content pane and mainPanel in the center,
      // so hiding mainPanel leaves only the button row.
      getContentPane().add(visibilityButtonPanel, java.awt.BorderLayout.PAGE_START);

      mainPanel.setBackground(new java.awt.Color(255, 255, 255));
      mainPanel.setBorder(null);
      mainPanel.setDoubleBuffered(false);
      mainPanel.setOpaque(false);
      mainPanel.setLayout(new javax.swing.BoxLayout(mainPanel, javax.swing.BoxLayout.PAGE_AXIS));

      basicPanel.setBackground(new java.awt.Color(255, 153, 102));
      basicPanel.setDoubleBuffered(false);
      basicPanel.setOpaque(false);
      // basicPanel uses a CardLayout, and timerActionPerformed chooses which card it shows.
      basicPanel.setLayout(new java.awt.CardLayout());

      activatedPanel.setDoubleBuffered(false);
      activatedPanel.setName(""); // NOI18N
      activatedPanel.setOpaque(false);

      jButtonActivate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/C3_activate.png"))); // NOI18N
      jButtonActivate.setFocusPainted(false);
      jButtonActivate.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      // Icon buttons share the 110x110 size from getIconButtonDimension.
      jButtonActivate.setPreferredSize(getIconButtonDimension());
      jButtonActivate.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jButtonActivateActionPerformed(evt);
         }
      });
      activatedPanel.add(jButtonActivate);

      jButtonAutoreleaseOpen.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/C3_auto_release_open.png"))); // NOI18N
      jButtonAutoreleaseOpen.setFocusPainted(false);
      jButtonAutoreleaseOpen.setPreferredSize(getIconButtonDimension());
      jButtonAutoreleaseOpen.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jButtonAutoreleaseOpenActionPerformed(evt);
         }
      });
      activatedPanel.add(jButtonAutoreleaseOpen);

      jButtonAutoreleaseClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/C3_auto_release_close.png"))); // NOI18N
      jButtonAutoreleaseClose.setFocusPainted(false);
      jButtonAutoreleaseClose.setPreferredSize(getIconButtonDimension());
      jButtonAutoreleaseClose.setRequestFocusEnabled(false);
      jButtonAutoreleaseClose.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jButtonAutoreleaseCloseActionPerformed(evt);
         }
      });
      activatedPanel.add(jButtonAutoreleaseClose);

      // activatedPanel is registered under the card name "resetCard", so it is shown for the RESET
      // and ACTIVATING statuses.
      basicPanel.add(activatedPanel, "resetCard");

      resetPanel.setBackground(new java.awt.Color(204, 0, 204));
      resetPanel.setDoubleBuffered(false);
      resetPanel.setName(""); // NOI18N
      resetPanel.setOpaque(false);

      jButtonClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/C3_close.png"))); // NOI18N
      jButtonClose.setFocusPainted(false);
      jButtonClose.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      jButtonClose.setMaximumSize(new java.awt.Dimension(50, 50));
      jButtonClose.setMinimumSize(new java.awt.Dimension(50, 50));
      jButtonClose.setPreferredSize(getIconButtonDimension());
      // Press and release are handled separately: the gripper closes on press and the release
      // handler stops it, so it moves only while the button is held.
      jButtonClose.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mousePressed(java.awt.event.MouseEvent evt) {
            jButtonCloseMousePressed(evt);
         }
         public void mouseReleased(java.awt.event.MouseEvent evt) {
            jButtonCloseMouseReleased(evt);
         }
      });
      resetPanel.add(jButtonClose);

      jButtonOpen.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/C3_open.png"))); // NOI18N
      jButtonOpen.setFocusPainted(false);
      jButtonOpen.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
      jButtonOpen.setPreferredSize(getIconButtonDimension());
      jButtonOpen.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mousePressed(java.awt.event.MouseEvent evt) {
            jButtonOpenMousePressed(evt);
         }
         public void mouseReleased(java.awt.event.MouseEvent evt) {
            jButtonOpenMouseReleased(evt);
         }
      });
      resetPanel.add(jButtonOpen);

      jPanel2.setDoubleBuffered(false);
      // The 2x2 grid of force and speed buttons takes the same 110x110 footprint as one icon
      // button.
      jPanel2.setPreferredSize(getIconButtonDimension());
      jPanel2.setLayout(new java.awt.GridLayout(2, 2, 1, 1));

      decreaseForceButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/weight_1.png"))); // NOI18N
      decreaseForceButton.setFocusPainted(false);
      // Force and speed buttons use mouse press and release, so holding one drives its adjust
      // timer.
      decreaseForceButton.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mousePressed(java.awt.event.MouseEvent evt) {
            decreaseForceButtonMousePressed(evt);
         }
         public void mouseReleased(java.awt.event.MouseEvent evt) {
            decreaseForceButtonMouseReleased(evt);
         }
      });
      jPanel2.add(decreaseForceButton);

      increaseForceButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/weight_3.png"))); // NOI18N
      increaseForceButton.setFocusPainted(false);
      increaseForceButton.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mousePressed(java.awt.event.MouseEvent evt) {
            increaseForceButtonMousePressed(evt);
         }
         public void mouseReleased(java.awt.event.MouseEvent evt) {
            increaseForceButtonMouseReleased(evt);
         }
      });
      jPanel2.add(increaseForceButton);

      decreaseSpeedButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/low_speed.png"))); // NOI18N
      decreaseSpeedButton.setFocusPainted(false);
      decreaseSpeedButton.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mousePressed(java.awt.event.MouseEvent evt) {
            decreaseSpeedButtonMousePressed(evt);
         }
         public void mouseReleased(java.awt.event.MouseEvent evt) {
            decreaseSpeedButtonMouseReleased(evt);
         }
      });
      jPanel2.add(decreaseSpeedButton);

      increaseSpeedButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/high_speed.png"))); // NOI18N
      increaseSpeedButton.setFocusPainted(false);
      increaseSpeedButton.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mousePressed(java.awt.event.MouseEvent evt) {
            increaseSpeedButtonMousePressed(evt);
         }
         public void mouseReleased(java.awt.event.MouseEvent evt) {
            increaseSpeedButtonMouseReleased(evt);
         }
      });
      jPanel2.add(increaseSpeedButton);

      resetPanel.add(jPanel2);

      // resetPanel is registered under "activatedCard", so it is shown once the gripper status is
      // ACTIVATED.
      basicPanel.add(resetPanel, "activatedCard");

      driverInfoPanel.setDoubleBuffered(false);
      driverInfoPanel.setMinimumSize(new java.awt.Dimension(0, 0));
      // A zero preferred size keeps this card from enlarging basicPanel, since a CardLayout sizes
      // itself to its largest card.
      driverInfoPanel.setPreferredSize(new java.awt.Dimension(0, 0));
      driverInfoPanel.setLayout(new java.awt.GridLayout(3, 2));

      driverVersionLabel.setText("Driver Version");
      driverVersionLabel.setPreferredSize(new java.awt.Dimension(4, 19));
      driverInfoPanel.add(driverVersionLabel);

      driverVersionTextField.setEditable(false);
      driverVersionTextField.setText("ver");
      driverVersionTextField.setMaximumSize(new java.awt.Dimension(568, 355));
      driverVersionTextField.setPreferredSize(new java.awt.Dimension(4, 19));
      driverInfoPanel.add(driverVersionTextField);

      driverStateLabel.setText("Driver State");
      driverStateLabel.setPreferredSize(new java.awt.Dimension(4, 19));
      driverInfoPanel.add(driverStateLabel);

      driverStateTextField.setEditable(false);
      driverStateTextField.setText("driver state");
      driverStateTextField.setPreferredSize(new java.awt.Dimension(4, 19));
      driverInfoPanel.add(driverStateTextField);
      driverInfoPanel.add(filler3);

      jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
      jLabel4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/logo.png"))); // NOI18N
      driverInfoPanel.add(jLabel4);

      basicPanel.add(driverInfoPanel, "infoCard");

      mainPanel.add(basicPanel);

      setpointsPanel.setDoubleBuffered(false);
      setpointsPanel.setMinimumSize(new java.awt.Dimension(176, 20));
      setpointsPanel.setLayout(new javax.swing.BoxLayout(setpointsPanel, javax.swing.BoxLayout.LINE_AXIS));

      objectRadioButton.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/images/object_not_detected.png"))); // NOI18N
      // Starts disabled, so the not-detected icon shows until timerActionPerformed reads the
      // object state.
      objectRadioButton.setEnabled(false);
      objectRadioButton.setFocusPainted(false);
      objectRadioButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/object_detected.png"))); // NOI18N
      setpointsPanel.add(objectRadioButton);

      posLabel.setText("Position:");
      setpointsPanel.add(posLabel);

      posTextField.setEditable(false);
      // Initial text; the first synchroTimer tick replaces it with the client's position.
      posTextField.setText("255");
      posTextField.setFocusable(false);
      posTextField.setMinimumSize(new java.awt.Dimension(0, 19));
      posTextField.setName(""); // NOI18N
      posTextField.setPreferredSize(new java.awt.Dimension(0, 19));
      setpointsPanel.add(posTextField);

      speedLabel.setText("Speed:");
      setpointsPanel.add(speedLabel);

      speedTextField.setEditable(false);
      speedTextField.setText("255");
      speedTextField.setFocusable(false);
      speedTextField.setMinimumSize(new java.awt.Dimension(0, 19));
      speedTextField.setPreferredSize(new java.awt.Dimension(0, 19));
      setpointsPanel.add(speedTextField);

      forceLabel.setText("Force:");
      setpointsPanel.add(forceLabel);

      forceTextField.setEditable(false);
      forceTextField.setText("255");
      forceTextField.setFocusable(false);
      forceTextField.setMinimumSize(new java.awt.Dimension(0, 19));
      forceTextField.setName(""); // NOI18N
      forceTextField.setPreferredSize(new java.awt.Dimension(0, 19));
      setpointsPanel.add(forceTextField);
      setpointsPanel.add(filler2);

      mainPanel.add(setpointsPanel);

      getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

      pack();
   }// </editor-fold>//GEN-END:initComponents

   /**
    * These click handlers each forward a single command to the client and wait for nothing.
    */
   private void jButtonAutoreleaseCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAutoreleaseCloseActionPerformed
      gripper.autoreleaseClose();
   }//GEN-LAST:event_jButtonAutoreleaseCloseActionPerformed

   private void jButtonAutoreleaseOpenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAutoreleaseOpenActionPerformed
      gripper.autoreleaseOpen();
   }//GEN-LAST:event_jButtonAutoreleaseOpenActionPerformed

   private void jButtonActivateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonActivateActionPerformed
      gripper.activate();
   }//GEN-LAST:event_jButtonActivateActionPerformed

   /**
    * Releasing either the open or the close button stops the gripper, ending the motion begun on
    * press.
    */
   private void jButtonOpenMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jButtonOpenMouseReleased
      gripper.stop();
   }//GEN-LAST:event_jButtonOpenMouseReleased

   /**
    * Starts opening on press; the motion continues until the release handler calls stop.
    */
   private void jButtonOpenMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jButtonOpenMousePressed
      gripper.open();
   }//GEN-LAST:event_jButtonOpenMousePressed

   private void jButtonCloseMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jButtonCloseMouseReleased
      gripper.stop();
   }//GEN-LAST:event_jButtonCloseMouseReleased

   private void jButtonCloseMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jButtonCloseMousePressed
      gripper.close();
   }//GEN-LAST:event_jButtonCloseMousePressed

   /**
    * Queues the toggle to run after the current click has been handled, rather than inside it.
    */
   private void basicAdvancedButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_basicAdvancedButtonActionPerformed
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            updateControlsVisibility();
         }
      });
   }//GEN-LAST:event_basicAdvancedButtonActionPerformed

   /**
    * Starts an upward force ramp. It resets the tick count, pauses the periodic force/speed
    * refresh, seeds the setpoint from the client's current force and starts the 10 ms timer.
    */
   private void increaseForceButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_increaseForceButtonMousePressed
      incrementCounter = 0;
      updateForceSpeed = false;
      incrementPositive = true;
      forceSetpoint = gripper.getForce();
      adjustForceTimer.start();
   }//GEN-LAST:event_increaseForceButtonMousePressed

   /**
    * Stops the ramp and sends the final clamped force to the client, then lets synchroTimer resume
    * refreshing force and speed.
    */
   private void increaseForceButtonMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_increaseForceButtonMouseReleased
      adjustForceTimer.stop();
      gripper.setForce(forceSetpoint);
      updateForceSpeed = true;
   }//GEN-LAST:event_increaseForceButtonMouseReleased

   /**
    * Same as the increase handler, with the ramp direction set to subtract.
    */
   private void decreaseForceButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_decreaseForceButtonMousePressed
      incrementCounter = 0;
      updateForceSpeed = false;
      incrementPositive = false;
      forceSetpoint = gripper.getForce();
      adjustForceTimer.start();
   }//GEN-LAST:event_decreaseForceButtonMousePressed

   private void decreaseForceButtonMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_decreaseForceButtonMouseReleased
      adjustForceTimer.stop();
      gripper.setForce(forceSetpoint);
      updateForceSpeed = true;
   }//GEN-LAST:event_decreaseForceButtonMouseReleased

   /**
    * Speed counterpart of the force press handler, seeding from the client's current speed.
    */
   private void increaseSpeedButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_increaseSpeedButtonMousePressed
      incrementCounter = 0;
      updateForceSpeed = false;
      incrementPositive = true;
      speedSetpoint = gripper.getSpeed();
      adjustSpeedTimer.start();
   }//GEN-LAST:event_increaseSpeedButtonMousePressed

   /**
    * Stops the speed ramp and sends the final value; the refresh resumes only after the value is
    * sent.
    */
   private void increaseSpeedButtonMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_increaseSpeedButtonMouseReleased
      adjustSpeedTimer.stop();
      gripper.setSpeed(speedSetpoint);
      updateForceSpeed = true;
   }//GEN-LAST:event_increaseSpeedButtonMouseReleased

   private void decreaseSpeedButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_decreaseSpeedButtonMousePressed
      incrementCounter = 0;
      updateForceSpeed = false;
      incrementPositive = false;
      speedSetpoint = gripper.getSpeed();
      adjustSpeedTimer.start();
   }//GEN-LAST:event_decreaseSpeedButtonMousePressed

   private void decreaseSpeedButtonMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_decreaseSpeedButtonMouseReleased
      adjustSpeedTimer.stop();
      gripper.setSpeed(speedSetpoint);
      updateForceSpeed = true;
   }//GEN-LAST:event_decreaseSpeedButtonMouseReleased

   /**
    * @return {@link Dimension} used for the visible buttons (icon based).
    */
   private Dimension getIconButtonDimension() {
      // Fixed size for the icon buttons and for the force/speed grid.
      return new Dimension(110, 110);
   }

   /**
    * Arguments are optional and positional: args[0] is an IPv4 address and args[1] a position such
    * as 400x0. A malformed argument prints an example and exits with status 1.
    */
   public static void main(String args[]) {
      
      final String defaultIP = "127.0.0.1";


      final String ip; // Must be final for anonymous class below
      if (args.length > 0) {
         Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
         Matcher m = pattern.matcher(args[0].trim());
         if (!m.matches()) {
            System.err.println("Wrong IP address format. Ex: 127.0.0.1.");
            System.exit(1);
         }
         // Group 0 is the whole trimmed argument, so surrounding whitespace is dropped.
         ip = m.group(0);
      } else {
         ip = defaultIP;
      }
      
      final int xPosition; // Must be final for anonymous class below
      final int yPosition; // Must be final for anonymous class below
      if (args.length > 1) {
         // Each coordinate has one to four digits, so values run from 0 to 9999 and cannot be
         // negative. Unlike the address, this argument is not trimmed.
         Pattern pattern = Pattern.compile("^([0-9]{1,4})x([0-9]{1,4})$");
         Matcher m = pattern.matcher(args[1]);
         if (!m.matches()) {
            System.err.println("Wrong position format. Ex: 400x0.");
            System.exit(1);
         }
         xPosition = Integer.parseInt(m.group(1));
         yPosition = Integer.parseInt(m.group(2));
      } else {
         xPosition = defaultXPosition;
         yPosition = defaultYPosition;
      }

      // The client, its update timer and the frame are created on the event dispatch thread. Swing
      // timers fire there too, so the client's update and the frame's polling never run at the
      // same time.
      EventQueue.invokeLater(
         new Runnable() {

            public void run() {
               GripperClient gripper = new GripperClient(ip);
               
               // Calls gripper.update every 100 ms, alongside the frame's own 100 ms synchroTimer
               // that reads from the client.
               new Timer(100, new ActionListener() {
                  public void actionPerformed(ActionEvent ae) {
                     gripper.update();
                  }
               }).start();

               new GripperClientFrame(gripper, xPosition, yPosition).setVisible(true);
            }
         }
      );
   }


   /**
    * Components created in initComponents; the handlers and timers above reach them through these
    * fields.
    */
   private javax.swing.JPanel activatedPanel;
   private javax.swing.JButton basicAdvancedButton;
   private javax.swing.JPanel basicPanel;
   private javax.swing.JButton decreaseForceButton;
   private javax.swing.JButton decreaseSpeedButton;
   private javax.swing.JPanel driverInfoPanel;
   private javax.swing.JLabel driverStateLabel;
   private javax.swing.JTextField driverStateTextField;
   private javax.swing.JLabel driverVersionLabel;
   private javax.swing.JTextField driverVersionTextField;
   private javax.swing.Box.Filler filler1;
   private javax.swing.Box.Filler filler2;
   private javax.swing.Box.Filler filler3;
   private javax.swing.JLabel forceLabel;
   private javax.swing.JTextField forceTextField;
   private javax.swing.JButton increaseForceButton;
   private javax.swing.JButton increaseSpeedButton;
   private javax.swing.JButton jButtonActivate;
   private javax.swing.JButton jButtonAutoreleaseClose;
   private javax.swing.JButton jButtonAutoreleaseOpen;
   private javax.swing.JButton jButtonClose;
   private javax.swing.JButton jButtonOpen;
   private javax.swing.JLabel jLabel4;
   private javax.swing.JPanel jPanel2;
   private javax.swing.JPanel mainPanel;
   private javax.swing.JRadioButton objectRadioButton;
   private javax.swing.JLabel posLabel;
   private javax.swing.JTextField posTextField;
   private javax.swing.JPanel resetPanel;
   private javax.swing.JPanel setpointsPanel;
   private javax.swing.JLabel speedLabel;
   private javax.swing.JTextField speedTextField;
   private javax.swing.JPanel visibilityButtonPanel;
   // End of variables declaration//GEN-END:variables
}
