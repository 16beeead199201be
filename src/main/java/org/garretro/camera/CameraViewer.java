/*
 * Shows live frames from a camera device in a Swing window and lets the user change the camera's
 * capture and image settings. main opens a fixed device path and calls run. run loops forever:
 * each pass calls updateImage, which captures a frame, optionally converts it to HSV and isolates
 * one channel, then hands it to the JImage view and refreshes the pixel-sample label. The
 * constructor builds a control grid on the east side and the image area in the center. It then
 * copies the camera's current values into the widgets before any listener is attached; after that,
 * each listener writes its widget's value to one camera setting. A daemon thread calls
 * updateControls every 100 ms so the automatic gain and contour values stay visible in their
 * sliders.
 */
package org.garretro.camera;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.garretro.util.JImage;

public class CameraViewer
{
    JFrame frame;
    /**
     * Stays null, and the rest of the window is never built, when the constructor cannot open the
     * device.
     */
    Camera cam;
    JImage jimage;
       

    /**
     * One resolution and frame-rate combination offered by resolutionBox; updateAllControls and
     * ResolutionListener read its three fields directly.
     */
    class CaptureSettings
    {
        int width, height, fps;

        public CaptureSettings(int width, int height, int fps)
        {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        /**
         * JComboBox displays items through toString, so CaptureSettings(320,240,15) shows as
         * "320x240@15".
         */
        public String toString()
        {
            return width + "x" + height + "@" + fps;
        }
    }

    JButton setUserButton = new JButton("Set User");
    JButton getUserButton = new JButton("Get User");
    JButton getFactoryButton = new JButton("Restore Factory");
    
    JCheckBox antiFlickerCheckBox = new JCheckBox();
    JCheckBox backlightCompCheckBox = new JCheckBox();
    /**
     * Noise reduction and compression both take levels 0 to 3 and are passed to the camera
     * unchanged.
     */
    JSlider noiseReductionSlider = new JSlider(JSlider.HORIZONTAL, 0, 3, 0);
    JSlider qualitySlider = new JSlider(JSlider.HORIZONTAL, 0, 3, 0);

    JCheckBox autoGainCheckBox = new JCheckBox();
    /**
     * The slider covers only 0 to 65535; the camera reports automatic gain as a negative value,
     * which updateControls turns into a magnitude before showing it.
     */
    JSlider gainSlider = new JSlider(JSlider.HORIZONTAL, 0, 65535, 0);

    JCheckBox autoShutterCheckBox = new JCheckBox();
    /**
     * Starts at the top of its range because updateAllControls never reads the shutter back from
     * the camera.
     */
    JSlider shutterSlider = new JSlider(JSlider.HORIZONTAL, 0, 65535, 0xffff);

    JCheckBox autoContourCheckBox = new JCheckBox();
    JSlider contourSlider = new JSlider(JSlider.HORIZONTAL, 0, 65535, 0);

    /**
     * The selected index is passed to the camera as the white-balance mode number and compared
     * with Camera.WB_MANUAL, so the order of these entries must match the camera's mode numbering.
     */
    JComboBox wbModeBox = new JComboBox(new Object[] {"Indoor", "Outdoor", "Flourescent", "Manual", "Auto"});
    JSlider wbRedSlider = new JSlider(JSlider.HORIZONTAL, 0, 65535, 0);
    JSlider wbBlueSlider = new JSlider(JSlider.HORIZONTAL, 0, 65535, 0);

    JSlider ledOnSlider = new JSlider(JSlider.HORIZONTAL, 0, 2500, 0);
    JSlider ledOffSlider = new JSlider(JSlider.HORIZONTAL, 0, 2500, 0);

    /**
     * updateAllControls can only show a camera mode whose width and height appear in this list;
     * otherwise it falls back to the first entry.
     */
    JComboBox resolutionBox = new JComboBox(new Object[] {new CaptureSettings(128,96,15),
                                                          new CaptureSettings(160,120,5),
                                                          new CaptureSettings(160,120,15),
                                                          new CaptureSettings(160,120,30),
                                                          new CaptureSettings(176,144,30),
                                                          new CaptureSettings(320,240,5),
                                                          new CaptureSettings(320,240,15),
                                                          new CaptureSettings(320,240,30),
                                                          new CaptureSettings(352,288,30),
                                                          new CaptureSettings(640,480,5),
                                                          new CaptureSettings(640,480,10),
                                                          new CaptureSettings(640,480,15)});
    

    JComboBox colorspaceBox = new JComboBox(new Object[] {"RGB", "HSV"});
    /**
     * Index 0 leaves the frame untouched; index n keeps channel n-1.
     */
    JComboBox channelsBox = new JComboBox(new Object[] {"All channels", "Channel 0", "Channel 1", "Channel 2", "Channel 3"});
    JCheckBox scaleImageCheckBox = new JCheckBox();

    JLabel frameRateLabel = new JLabel("FPS: 0");
    /**
     * Written by the capture loop and read by the mouse handler and the snapshot listener on other
     * threads; volatile makes each of them see the latest frame reference.
     */
    volatile BufferedImage camimage = null;

    JButton snapshotButton = new JButton("Write Image");

    JLabel colorSampleLabel = new JLabel("");
    /**
     * Holds image coordinates, not component coordinates; a null value shows "(no sample)".
     */
    Point colorSamplePoint = new Point(0,0);

    public static void main(String args[])
    {
        // Always true, so the JVM exits whenever run returns or throws.
        boolean forcequit = true;

        try {
            
            CameraViewer app = new CameraViewer("/dev/video");

            app.run();
        } catch (Exception ex) {
            System.out.println("Uncaught exception "+ex);
        }

        // Make sure the process ends once the viewer stops.
        if (forcequit)
            System.exit(0);
    }
            
    
    /**
     * Processing is applied to the new frame before it is stored in camimage, so readers only ever
     * get a finished frame.
     */
    public synchronized void updateImage()
    {
        BufferedImage im = cam.capture(null);

        // Only index 1 (HSV) changes the pixels; RGB frames pass through as captured.
        switch (colorspaceBox.getSelectedIndex()) {
            case 1: ImageUtil.rgbToHsv(im);
        }

        // Selecting "Channel 2" gives index 3, so channel 2 is passed.
        if (channelsBox.getSelectedIndex()!=0)
            ImageUtil.channelSelect(im, channelsBox.getSelectedIndex()-1);

        camimage = im;
        jimage.setImage(camimage);
        // Re-reads the sample on every frame, so the label tracks the picture even while the mouse
        // is still.
        updateColorSample();
    }

    /**
     * Reads the pixel under colorSamplePoint from the most recent frame. A missing frame or a
     * point outside the image makes getRGB throw, and the catch shows "(no sample)" instead.
     */
    public void updateColorSample()
    {
        if (colorSamplePoint == null) {
            colorSampleLabel.setText("(no sample)");
            return;
        }
        int rgb;

        try {
            rgb = camimage.getRGB((int) colorSamplePoint.getX(), (int) colorSamplePoint.getY());
        } catch (Exception e) {
            colorSampleLabel.setText("(no sample)");
            return;
        }
        
        int r, g, b;
        // For rgb 0xFF336699 this gives r=0x33, g=0x66, b=0x99; the alpha byte appears only in the
        // full %08X value.
        b = rgb&0xff;
        g = (rgb>>8)&0xff;
        r = (rgb>>16)&0xff;
        colorSampleLabel.setText(String.format("(%4d,%4d ): %08X %02X %02X %02X", 
                                               (int) colorSamplePoint.getX(), (int) colorSamplePoint.getY(),rgb,
                                               r,g,b));
    }

    /**
     * The first capture happens before the window is shown, so the frame's preferred size already
     * includes a real image. The loop never ends and measures frame rate over windows of just over
     * one second.
     */
    public void run() throws Exception
    {
        updateImage();
        frame.setSize(frame.getPreferredSize());
        frame.setVisible(true);

        int nframes = 0;
        long starttime = System.currentTimeMillis();
        while (true)
        {
            updateImage();
            nframes++;
            
            long thistime = System.currentTimeMillis();
            if (thistime - starttime > 1000) {
                // For 31 frames in 1250 ms this is 31 / 1.25 = 24.80, shown as "FPS: 24.80".
                double framerate = nframes / ((thistime-starttime)/1000.0);
                frameRateLabel.setText(String.format("FPS: %5.2f", framerate));
                nframes=0;
                starttime=thistime;
            }
        }
    }

    public CameraViewer(String device)
    {
        //// CONFIG /////

        frame = new JFrame("CameraViewer");
        BorderLayout bl = new BorderLayout();
        // Leaves a 5-pixel gap between the control panel on the east and the picture in the
        // center.
        bl.setHgap(5);
        frame.getContentPane().setLayout(bl);

        try {
            cam = new Camera(device);
        } catch (IOException ex) {
            System.out.println("Couldn't open camera:"+ex);
            // Returns with only an empty frame built; jimage, the panels and the listeners are
            // never created.
            return;
        }

        // Sized from the camera's current mode; scaling starts on to match the Scale checkbox,
        // which is selected further down.
        jimage = new JImage(cam.getWidth(), cam.getHeight());
        jimage.setScale(true);

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // Equal weights and BOTH fill let every cell stretch evenly when the window grows.
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.CENTER;

        gbc.fill = GridBagConstraints.BOTH;
        // Each row places its label in column 0 and its control in column 1, then bumps gridy for
        // the next row.
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("Resolution"), gbc);
        gbc.gridx = 1;
        panel.add(resolutionBox, gbc);

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Anti-Flicker"), gbc);
        gbc.gridx = 1;
        panel.add(antiFlickerCheckBox, gbc);

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Noise Reduction"), gbc);
        gbc.gridx = 1;
        panel.add(noiseReductionSlider, gbc);
        noiseReductionSlider.setSnapToTicks(true);
        
        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Compression"), gbc);
        gbc.gridx = 1;
        panel.add(qualitySlider, gbc);
        qualitySlider.setSnapToTicks(true);

        // Separators span both columns; gridwidth is reset to 1 right after, or the following rows
        // would also span.
        gbc.gridx = 0; gbc.gridy++; gbc.gridwidth = 2;
        panel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
        gbc.gridwidth = 1;

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Auto Gain"), gbc);
        gbc.gridx = 1;
        panel.add(autoGainCheckBox, gbc);

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Backlight Comp"), gbc);
        gbc.gridx = 1;
        panel.add(backlightCompCheckBox, gbc);


        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Manual Gain"), gbc);
        gbc.gridx = 1;
        panel.add(gainSlider, gbc);

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Auto Shutter"), gbc);
        gbc.gridx = 1;
        panel.add(autoShutterCheckBox, gbc);

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Manual Shutter"), gbc);
        gbc.gridx = 1;
        panel.add(shutterSlider, gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.gridwidth = 2;
        panel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
        gbc.gridwidth = 1;

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Auto Contour"), gbc);
        gbc.gridx = 1;
        panel.add(autoContourCheckBox, gbc);

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Manual Contour"), gbc);
        gbc.gridx = 1;
        panel.add(contourSlider, gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.gridwidth = 2;
        panel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
        gbc.gridwidth = 1;

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("WhiteBalance Mode"), gbc);
        gbc.gridx = 1;
        panel.add(wbModeBox, gbc);

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Manual WB Red"), gbc);
        gbc.gridx = 1;
        panel.add(wbRedSlider, gbc);

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("Manual WB Blue"), gbc);
        gbc.gridx = 1;
        panel.add(wbBlueSlider, gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.gridwidth = 2;
        panel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
        gbc.gridwidth = 1;

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("LED on time"), gbc);
        gbc.gridx = 1;
        panel.add(ledOnSlider, gbc);

        gbc.gridx = 0; gbc.gridy++;
        panel.add(new JLabel("LED off time"), gbc);
        gbc.gridx = 1;
        panel.add(ledOffSlider, gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.gridwidth = 2;
        panel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
        gbc.gridwidth = 1;

        // Set User and Get User share a row; Restore Factory takes the first column of the next
        // row.
        gbc.gridx = 0; gbc.gridy++;
        panel.add(setUserButton, gbc);
        gbc.gridx++;
        panel.add(getUserButton, gbc);
        gbc.gridx = 0; gbc.gridy++;
        panel.add(getFactoryButton, gbc);

        frame.getContentPane().add(panel, BorderLayout.EAST);

        //// Click view /////
        JPanel ippanel = new JPanel(new FlowLayout());
        ippanel.add(frameRateLabel);
        ippanel.add(colorspaceBox);
        ippanel.add(channelsBox);
        ippanel.add(new JLabel("Scale"));
        ippanel.add(scaleImageCheckBox);
        // Selected before its listener exists, so no event fires; it only mirrors setScale(true)
        // above.
        scaleImageCheckBox.setSelected(true);

        // A fixed-width font keeps the padded sample text from shifting as the numbers change.
        colorSampleLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JPanel buttonpanel = new JPanel(new BorderLayout());
        buttonpanel.add(colorSampleLabel, BorderLayout.WEST);
        buttonpanel.add(snapshotButton, BorderLayout.EAST);

        JPanel picpanel = new JPanel(new BorderLayout());
        picpanel.add(jimage, BorderLayout.CENTER);
        picpanel.add(ippanel, BorderLayout.NORTH);
        picpanel.add(buttonpanel, BorderLayout.SOUTH);

        frame.getContentPane().add(picpanel, BorderLayout.CENTER);

                

        //// ADD EVENT LISTENERS /////

        updateAllControls();

        // Listeners are attached only after updateAllControls has filled the widgets, so loading
        // the camera's values does not send them straight back to the camera.
        antiFlickerCheckBox.addActionListener(new FlickerActionListener());
        backlightCompCheckBox.addActionListener(new BacklightActionListener());
        noiseReductionSlider.addChangeListener(new NoiseActionListener());
        qualitySlider.addChangeListener(new QualityActionListener());
        autoGainCheckBox.addActionListener(new GainActionListener());
        gainSlider.addChangeListener(new GainChangeListener());
        autoShutterCheckBox.addActionListener(new ShutterActionListener());
        shutterSlider.addChangeListener(new ShutterChangeListener());
        autoContourCheckBox.addActionListener(new ContourActionListener());
        // Contour, white balance and LED each use one listener class for several widgets; it
        // always re-reads every related widget and sends them together.
        contourSlider.addChangeListener(new ContourActionListener());
        wbModeBox.addActionListener(new WhiteBalanceActionListener());
        wbRedSlider.addChangeListener(new WhiteBalanceActionListener());
        wbBlueSlider.addChangeListener(new WhiteBalanceActionListener());
        ledOnSlider.addChangeListener(new LEDActionListener());
        ledOffSlider.addChangeListener(new LEDActionListener());
        resolutionBox.addActionListener(new ResolutionListener());
        scaleImageCheckBox.addActionListener(new ScaleActionListener());
        snapshotButton.addActionListener(new SnapshotListener());

        setUserButton.addActionListener(new SetUserListener());
        getUserButton.addActionListener(new GetUserListener());
        getFactoryButton.addActionListener(new GetFactoryListener());

        // Only mouse movement is tracked; the pixel sample follows the pointer without clicks.
        jimage.addMouseMotionListener(new MouseListener());

        PollSettingsThread pst = new PollSettingsThread();
        // Polling starts inside the constructor, before run shows the window.
        pst.start();

        frame.addWindowListener(new MyWindowListener());


    }

    /**
     * Copies the camera's state into the widgets. When it is called from the settings buttons, the
     * listeners are already attached, so the setters can fire them and write the same values back.
     */
    public void updateAllControls()
    {
        int width = cam.getWidth();
        int height = cam.getHeight();
        int fps = cam.getFps();
        
        // find the best match for resolution
        int index, bestidx = 0;
        // An exact width, height and fps match wins and stops the search; otherwise the last entry
        // with the same size is kept. For 320x240 at 20 fps there is no exact match, entries 5 to
        // 7 share the size, and index 7 (320x240@30) is chosen.
        for (index = 0; index < resolutionBox.getItemCount(); index++) {
            CaptureSettings cs = (CaptureSettings) resolutionBox.getItemAt(index);
            if (cs.width == width && cs.height == height && cs.fps == fps) {
                bestidx = index;
                break;
            }
            if (cs.width == width && cs.height == height) {
                bestidx = index;
            }
        }
        resolutionBox.setSelectedIndex(bestidx);
        
        // set the gain
        int gain = cam.getGain();
        // A negative gain from the camera means automatic gain.
        autoGainCheckBox.setSelected(gain < 0);

        int contour = cam.getContour();
        // Automatic contour is reported as exactly -1.
        autoContourCheckBox.setSelected(contour == -1);

        // Each getter and setter is wrapped separately, so one failure leaves the remaining
        // controls still loading.
        try { wbModeBox.setSelectedIndex(cam.getWhiteBalanceMode()); } catch (Exception ex) {};
        try { wbRedSlider.setValue(cam.getWhiteBalanceRed()); } catch (Exception ex) {};
        try { wbBlueSlider.setValue(cam.getWhiteBalanceBlue()); } catch (Exception ex) {};

        try { ledOnSlider.setValue(cam.getLedOn()); } catch (Exception ex) {};
        try { ledOffSlider.setValue(cam.getLedOff()); } catch (Exception ex) {};

        antiFlickerCheckBox.setSelected(cam.getFlicker());
        backlightCompCheckBox.setSelected(cam.getBacklightCompensation());

        noiseReductionSlider.setValue(cam.getNoiseReduction());
        qualitySlider.setValue(cam.getQuality());

        updateControls();
    }

    /**
     * While automatic mode is on, shows the camera's current gain and contour in their sliders.
     * Runs on the polling thread every 100 ms and at the end of updateAllControls.
     */
    public void updateControls()
    {
        //Slider values
        int gain = cam.getGain();
        // A reported gain of -300 shows as 300. GainChangeListener ignores this slider change
        // because auto gain is on, so nothing is written back.
        if (autoGainCheckBox.isSelected())
            gainSlider.setValue((gain>=0 ? gain : -gain));

        int contour = cam.getContour(); 
        // The resulting slider event reaches ContourActionListener, which sends -1 while the box
        // is checked, so the camera stays automatic.
        if (autoContourCheckBox.isSelected())
            contourSlider.setValue(contour);

    }

    class ScaleActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            boolean selected = scaleImageCheckBox.isSelected();
            // Only changes how JImage draws the frame; the captured image itself keeps its size.
            jimage.setScale(selected);
        }
    }

    class FlickerActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            boolean flicker = antiFlickerCheckBox.isSelected();
            cam.setFlicker(flicker);
        }
    }
    class BacklightActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            boolean compensation = backlightCompCheckBox.isSelected();
            cam.setBacklightCompensation(compensation);
        }
    }
    /**
     * Slider changes go through actionPerformed(null); the event argument is never read.
     */
    class NoiseActionListener implements ActionListener, ChangeListener
    {
        public void actionPerformed(ActionEvent e)
        {
            int reduction = noiseReductionSlider.getValue();
            cam.setNoiseReduction(reduction);
        }
        public void stateChanged(ChangeEvent e)
        {
            actionPerformed(null);
        }
    }
    class QualityActionListener implements ActionListener, ChangeListener
    {
        public void actionPerformed(ActionEvent e)
        {
            int quality = qualitySlider.getValue();
            cam.setQuality(quality);
        }
        public void stateChanged(ChangeEvent e)
        {
            actionPerformed(null);
        }
    }

    class GainActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // -1 asks the camera for automatic gain; unchecking the box sends the slider's current
            // value instead.
            if (autoGainCheckBox.isSelected())
                cam.setGain(-1);
            else
                cam.setGain(gainSlider.getValue());
        }
    }
    /**
     * Slider moves are ignored while auto gain is on, so polled updates cannot switch the camera
     * back to manual.
     */
    class GainChangeListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            int gain = gainSlider.getValue();
            if (! autoGainCheckBox.isSelected())
                cam.setGain(gain);
        }
    }

    class ShutterActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Same -1 convention as gain, applied to the shutter.
            if (autoShutterCheckBox.isSelected())
                cam.setShutter(-1);
            else
                cam.setShutter(shutterSlider.getValue());
        }
    }
    class ShutterChangeListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            int shutter = shutterSlider.getValue();
            if (! autoShutterCheckBox.isSelected())
                cam.setShutter(shutter);
        }
    }

    class ContourActionListener implements ActionListener, ChangeListener
    {
        /**
         * Reads the slider first, then overrides it with -1 when automatic contour is checked.
         */
        public void actionPerformed(ActionEvent e)
        {
            int contour = contourSlider.getValue();
            if (autoContourCheckBox.isSelected())
                contour = -1;
            cam.setContour(contour);
        }
        public void stateChanged(ChangeEvent e)
        {
            actionPerformed(null);
        }
    }

    /**
     * Fired by the mode box and both sliders. Manual mode sends the red and blue pair; any other
     * mode resends only the mode, so slider moves have no effect there.
     */
    class WhiteBalanceActionListener implements ActionListener, ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            int mode = wbModeBox.getSelectedIndex();
            if (mode != Camera.WB_MANUAL)
                cam.setWhiteBalanceMode(mode);
            else
                cam.setWhiteBalanceManual(wbRedSlider.getValue(), wbBlueSlider.getValue());
        }
        public void actionPerformed(ActionEvent e)
        {
            stateChanged(null);
        }
    }
    
    /**
     * After storing the user settings, the widgets are reloaded from the camera.
     */
    class SetUserListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            cam.setUser();
            updateAllControls();
        }
    }
    /**
     * Restoring saved settings can change every value, so all controls are reloaded afterwards.
     */
    class GetUserListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            cam.getUser();
            updateAllControls();
        }
    }
    /**
     * Same reload as Get User, after the camera restores its factory settings.
     */
    class GetFactoryListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            cam.getFactory();
            updateAllControls();
        }
    }

    class LEDActionListener implements ActionListener, ChangeListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Both times are sent together, so moving one slider resends the other's current
            // value.
            int on = ledOnSlider.getValue();
            int off = ledOffSlider.getValue();
            cam.setLed(on,off);
        }
        public void stateChanged(ChangeEvent e)
        {
            actionPerformed(null);
        }
    }

    class ResolutionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            int index = resolutionBox.getSelectedIndex();
            CaptureSettings cs = (CaptureSettings) resolutionBox.getItemAt(index);
            // The combo box order fixes which width, height and fps each index sends; selecting an
            // entry changes the camera mode immediately.
            cam.setCaptureSettings(cs.width, cs.height, cs.fps);
        }
    }

    class SnapshotListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Builds a file name of the form snapYYYYMMDD_HHMMSS.mmm.png from the local clock. The
            // file is written relative to the working directory.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            int sec = cal.get(Calendar.SECOND);
            int ms = cal.get(Calendar.MILLISECOND);

            // Reads the volatile field once, so the file holds a single frame even if the loop
            // replaces camimage during the write.
            BufferedImage im = camimage;
            String path = String.format("snap%04d%02d%02d_%02d%02d%02d.%03d.png", year, month, day, hour, min, sec, ms);
            try {
                ImageIO.write(im, "png", new File(path));
                System.out.println("Image written to: "+path);
            } catch (IOException ex) {
                System.out.println("Couldn't write image."+ex);
            }
        }
    }

    class MouseListener extends MouseMotionAdapter
    {
        public void mouseMoved(MouseEvent e)
        {
            // JImage maps the pointer from component to image coordinates, which accounts for
            // scaling before the pixel is read.
            colorSamplePoint = jimage.componentToImage(e.getPoint());
            updateColorSample();
        }
    }

    // Periodically refreshes the controls from the camera state.
    class PollSettingsThread extends Thread
    {
        /**
         * A daemon thread does not keep the JVM alive once the other threads end.
         */
        PollSettingsThread()
        {
            setDaemon(true);
        }

        public void run()
        {
            while (true) {
                try {
                    // An interrupt is ignored and the loop simply polls again.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }

                // Reads the camera each time, so automatic gain and contour changes appear within
                // about 100 ms.
                updateControls();
            }
        }
    }

    class MyWindowListener extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Ends the whole process, which stops the endless capture loop in run as well.
            System.exit(0);            
        }
    }

}
