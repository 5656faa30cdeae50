// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): file field with a browse button.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.definition.data.target.scalar.ITextComponent;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.FileInformation;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A file path field with a browse button (a file chooser) and a send button that sends the file to
 * the mediators. Browser types: 0 files, 1 files (open), 2 directories, 3 files and directories.
 */
public class FileBrowserFieldButton extends JPanel implements IFileTarget, ITextComponent {

    private static final long serialVersionUID = -8640716416713870042L;

    protected final TargetDelegate targetDelegate;
    protected final JTextField textField;
    protected final JButton browseButton, sendButton;
    protected volatile File lastSelectedFile;
    protected volatile int browserType;
    protected volatile boolean allowNonExistingFiles, alwaysUpdateTextField;

    public FileBrowserFieldButton() {
        super(new BorderLayout(2, 0));
        targetDelegate = new TargetDelegate();
        textField = new JTextField(20);
        browseButton = new JButton("...");
        sendButton = new JButton("OK");
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setOpaque(false);
        buttons.add(browseButton, BorderLayout.WEST);
        buttons.add(sendButton, BorderLayout.EAST);
        add(textField, BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
        alwaysUpdateTextField = true;
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        });
        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                send();
            }
        });
        textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                send();
            }
        });
    }

    /**
     * Lets the user choose a file, which is shown in the field (and sent when there is no send
     * button).
     */
    protected void browse() {
        String text = textField.getText();
        JFileChooser chooser = new JFileChooser((text == null) || text.isEmpty() ? null : new File(text));
        switch (browserType) {
            case 2:
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                break;
            case 3:
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                break;
            default:
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                break;
        }
        int answer = allowNonExistingFiles ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        if (answer == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if ((file != null) && (allowNonExistingFiles || file.exists())) {
                textField.setText(file.getAbsolutePath());
                if (!sendButton.isVisible()) {
                    send();
                }
            }
        }
    }

    /**
     * Sends the file of the field to the mediators.
     */
    public void send() {
        String text = textField.getText();
        File file = (text == null) || text.trim().isEmpty() ? null : new File(text.trim());
        lastSelectedFile = file;
        targetDelegate.warnMediators(new FileInformation(this, file));
    }

    public File getFile() {
        String text = textField.getText();
        return (text == null) || text.trim().isEmpty() ? null : new File(text.trim());
    }

    @Override
    public void setFile(File file) {
        lastSelectedFile = file;
        if (alwaysUpdateTextField || textField.getText().isEmpty()) {
            textField.setText(file == null ? "" : file.getAbsolutePath());
        }
    }

    @Override
    public String getText() {
        return textField.getText();
    }

    @Override
    public void setText(String text) {
        textField.setText(text);
    }

    public void setBrowserType(int browserType) {
        this.browserType = browserType;
    }

    public void setAllowNonExistingFiles(boolean allow) {
        allowNonExistingFiles = allow;
    }

    public void setAlwaysUpdateTextField(boolean alwaysUpdate) {
        alwaysUpdateTextField = alwaysUpdate;
    }

    public void setSendButtonVisible(boolean visible) {
        sendButton.setVisible(visible);
    }

    public void setTextFieldEditable(boolean editable) {
        textField.setEditable(editable);
    }

    public void setBrowseText(String text) {
        browseButton.setText(text);
    }

    public void setBrowseIcon(ImageIcon icon) {
        browseButton.setIcon(icon);
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }
}
