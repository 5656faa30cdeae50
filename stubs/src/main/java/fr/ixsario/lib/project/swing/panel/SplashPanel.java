// Stand-in for the outside library fr.ixsario.lib.project (Swing panels): written from its callers.
package fr.ixsario.lib.project.swing.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The content of a splash window: an image with, over it, a title and a copyright, and below it a
 * progress bar with a message.
 */
public class SplashPanel extends JPanel {

    private static final long serialVersionUID = 5563627911271577282L;

    private final ImageIcon splashIcon;
    private final JLabel titleLabel;
    private final JLabel copyrightLabel;
    private final JLabel messageLabel;
    private final JProgressBar progressBar;

    /**
     * @param splashIcon The image (may be <code>null</code>)
     * @param textForeground The color of the texts (<code>null</code> for the default one)
     * @param textFont The font of the title, the others being derived from it (<code>null</code> for
     *            the default one)
     */
    public SplashPanel(ImageIcon splashIcon, Color textForeground, Font textFont) {
        super(new BorderLayout());
        this.splashIcon = splashIcon;
        Font font = textFont == null ? getFont().deriveFont(Font.BOLD, 20f) : textFont;
        titleLabel = new JLabel(" ", SwingConstants.CENTER);
        titleLabel.setFont(font);
        copyrightLabel = new JLabel(" ", SwingConstants.CENTER);
        copyrightLabel.setFont(font.deriveFont(Font.PLAIN, Math.max(9f, font.getSize2D() / 2)));
        messageLabel = new JLabel(" ");
        messageLabel.setFont(font.deriveFont(Font.PLAIN, Math.max(9f, font.getSize2D() * 0.6f)));
        if (textForeground != null) {
            titleLabel.setForeground(textForeground);
            copyrightLabel.setForeground(textForeground);
            messageLabel.setForeground(textForeground);
        }
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.setOpaque(false);
        textPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        textPanel.add(titleLabel, BorderLayout.NORTH);
        textPanel.add(copyrightLabel, BorderLayout.SOUTH);
        JPanel progressPanel = new JPanel(new GridLayout(2, 1, 0, 2));
        progressPanel.setOpaque(false);
        progressPanel.setBorder(new EmptyBorder(2, 5, 5, 5));
        progressPanel.add(messageLabel);
        progressPanel.add(progressBar);
        add(textPanel, BorderLayout.CENTER);
        add(progressPanel, BorderLayout.SOUTH);
        if ((splashIcon != null) && (splashIcon.getIconWidth() > 0)) {
            Dimension size = new Dimension(Math.max(splashIcon.getIconWidth(), 300),
                    splashIcon.getIconHeight() + progressPanel.getPreferredSize().height);
            setPreferredSize(size);
        }
    }

    public void setTitle(String title) {
        titleLabel.setText(title == null || title.isEmpty() ? " " : title);
    }

    public void setCopyright(String copyright) {
        copyrightLabel.setText(copyright == null || copyright.isEmpty() ? " " : copyright);
    }

    public void setMessage(String message) {
        messageLabel.setText(message == null || message.isEmpty() ? " " : message);
    }

    /**
     * @param progress The progress, in percent
     */
    public void setProgress(int progress) {
        progressBar.setValue(Math.max(0, Math.min(100, progress)));
    }

    public int getProgress() {
        return progressBar.getValue();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (splashIcon != null) {
            splashIcon.paintIcon(this, g, (getWidth() - splashIcon.getIconWidth()) / 2, 0);
        }
    }

}
