/*
 * Runs on its own thread to decide whether the program's executable is allowed through the Windows
 * firewall, and if it is not, shows a dialog asking the user to add it. run calls checkFirewall,
 * which builds the expected executable path, asks netsh for the current profile and for every
 * inbound rule, and records the path and profile in RuntimeState before judging the rules.
 * parseRules cuts the lowercased rule listing into text blocks, and FirewallRule.parse turns each
 * block into an object. The dialog text reads the path and profile back from RuntimeState, so
 * checkFirewall has to run first.
 */
package app.firewall;

import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.model4.FirewallRule;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.RuntimeState;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javafx.scene.image.Image;

/**
 * Because the class extends Thread, start() runs both netsh processes and their waits on a
 * separate thread.
 */
public class FirewallCheck extends Thread {
    @Override
    public void run() {

        // checkFirewall runs even when the preference disables the check, because it is evaluated
        // in the same declaration. Its RuntimeState updates therefore happen either way, and the
        // preference only suppresses the dialog.
        boolean ignoreFirewall = Pref.getInstance().getDoNotCheckFirewall(),
                networkNeedsPopup = !checkFirewall();

        Logger.getInstance().logInfo("Firewall Check", "Do we need to show firewall message? "+networkNeedsPopup+"|"+ignoreFirewall);


        // The dialog appears only when the check returned false and the preference is off. A check
        // that throws returns true, so it shows nothing.
        if (networkNeedsPopup && !ignoreFirewall) {
            // The path and profile come from RuntimeState, which checkFirewall set just before.
            // The profile is Public or Private, or whatever RuntimeState already held if netsh
            // named neither.
            Dialogs.showLinkDialog("Add Deck Relay to your Firewall!", "Deck Relay requires to communicate through your network between your mobile device and your desktop. Please add \n\n" +
                             RuntimeState.getInstance().getExecutablePath()  +
                            "\n\nto your windows firewall to allow communication and enable it (You are on a "+RuntimeState.getInstance().getNetworkProfile()+" profile so enable that.)",
                    new Image("/resources/firewall_entry_v3.png"),
                    "https://www.deck-relay.example/faq.php?faqId=app-cannot-connect",
                    Messages.getMessage("Firewall.link_text"),
                    Messages.getMessage("Firewall.prefix_link_text"));

            Logger.getInstance().logError("Firewall Check", "Firewall not set in Windows Firewall. Could not make a connection.");
        }

        Logger.getInstance().logInfo("Firewall Check", "Checking Java version...");
    }


    // Parses one rule block for each occurrence of the keyword, starting at the dash line before it
    private ArrayList<FirewallRule> parseRules(String s, String keyword) {
        ArrayList<FirewallRule> rules = new ArrayList<>();
        // The keyword is lowercased to match s, which the caller lowercased, and each occurrence
        // yields one rule.
        int i = s.indexOf(keyword.toLowerCase());
        while(i > -1) {
            // The block starts at the nearest dash at or before the match and spans 1100
            // characters. For example, a match at 5000 with the last dash at 4800 parses
            // characters 4800 up to 5900.
            int blockStart = s.lastIndexOf("-", i);
            rules.add(FirewallRule.parse(s.substring(blockStart, blockStart+1100)));
            // The search resumes past the current match, so each occurrence is parsed once, and
            // the loop ends when indexOf returns -1.
            i = s.indexOf(keyword.toLowerCase(), i+keyword.length());
        }
        return rules;
    }

    // Returns false when the firewall entry is missing or disabled for the active profile
    private boolean checkFirewall() {
        // The Java version and location are logged and stored as fixed text rather than read from
        // the running JVM.
        Logger.getInstance().logInfo("System", "Deck Relay is Running on Java version: OpenJDK 17 (Internal)");
        RuntimeState.getInstance().setJavaVersion("OpenJDK 17  (Internal)");
        Logger.getInstance().logInfo("System", "Java JRE / SDK location: " + "Internal");
        RuntimeState.getInstance().setJavaLocation("" + "Internal");

        // The executable is expected one folder above java.home. For example, with java.home at
        // C:\App\runtime, entry becomes C:\App\deckrelay.exe.
        String folder = new File(System.getProperty("java.home")).getParent();
        String entry = "(unknown firewall entry)";
        try {
            entry = folder + File.separator + "deckrelay.exe";
        } catch (Exception ignored) {
        }

        Logger.getInstance().logInfo("Firewall Check", "Firewall Entry: " + entry);
        // The path is stored before netsh runs, so run() can put it in the dialog whatever the
        // check returns.
        RuntimeState.getInstance().setExecutablePath(entry);

        boolean netPublic = false, netPrivate=false;

        try {

            // The output is read to the end of the stream before waitFor, so a child process that
            // fills the pipe buffer is not left blocked while this thread waits on it.
            Process shellProcess = Runtime.getRuntime().exec("netsh advfirewall show currentprofile");
            StringBuilder output = new StringBuilder();
            try (BufferedReader processOutputReader = new BufferedReader(new InputStreamReader(shellProcess.getInputStream()))
            ) {
                String readLine;
                while ((readLine = processOutputReader.readLine()) != null) {
                    output.append(readLine + System.lineSeparator());
                }

                shellProcess.waitFor();
            }
            // Lowercasing lets the profile headings and the executable path match regardless of
            // their case in the netsh output.
            String s = output.toString().trim().toLowerCase();

            if (s.contains("public profile settings")) {
                netPublic = true;
                Logger.getInstance().logInfo("Firewall Check", "Deck Relay is on a public network profile");
                RuntimeState.getInstance().setNetworkProfile("Public");
            }
            // If both profiles appear, the profile ends up "Private" because this check runs
            // second.
            if (s.contains("private profile settings")) {
                netPrivate = true;
                Logger.getInstance().logInfo("Firewall Check", "Deck Relay is on a private network profile");
                RuntimeState.getInstance().setNetworkProfile("Private");
            }

            shellProcess = Runtime.getRuntime().exec("netsh advfirewall firewall show rule name=all dir=in verbose");
            output = new StringBuilder();
            try (BufferedReader processOutputReader = new BufferedReader(new InputStreamReader(shellProcess.getInputStream()))
            ) {
                String readLine;
                while ((readLine = processOutputReader.readLine()) != null) {
                    output.append(readLine + System.lineSeparator());
                }
                shellProcess.waitFor();
            }

            s = output.toString().trim().toLowerCase();

            // This is a plain substring test on the whole listing: the path must appear somewhere
            // in the inbound rules before any rule is parsed.
            if (s.contains(entry.toLowerCase())) {
                ArrayList<FirewallRule> list = parseRules(s, entry);
                boolean matched = false;

                // Trace with a public profile and one rule for profile 2, protocol 1, enabled:
                // there is no early return, matched becomes true, and the method returns true. If
                // that rule is disabled, it returns false at the first check, even when another
                // enabled rule would match. A disabled rule with profile 0 causes no early return.
                for(FirewallRule r : list) {
                    // profile 2: public
                    if (netPublic && r.getProfile() == 2) {
                        if (r.getProtocol() == 1) {
                            if (!r.isEnabled()) {
                                Logger.getInstance().logError("Firewall Check", "Firewall entry found but is disabled, possibly no connection for Deck Relay");
                                return false;
                            } else {
                                Logger.getInstance().logInfo("Firewall Check", "Firewall entry found and is enabled! (Public profile)");
                            }
                        }
                    }
                    // profile 1: private
                    if (netPrivate && r.getProfile() == 1) {
                        if (r.getProtocol() == 1) {
                            if (!r.isEnabled()) {
                                Logger.getInstance().logError("Firewall Check", "Firewall entry found but is disabled, possibly no connection for Deck Relay");
                                return false;
                            } else {
                                Logger.getInstance().logInfo("Firewall Check", "Firewall entry found and is enabled! (Private profile)");
                            }
                        }
                    }
                    // An enabled rule for the active profile counts; several profiles ("private,public")
                    // parse as 0 and "any" protocol as 0, so those count as well.
                    if (r.isEnabled() && r.getProtocol() != 2 && (r.getProfile() == 0
                            || (netPublic && r.getProfile() == 2) || (netPrivate && r.getProfile() == 1))) {
                        matched = true;
                    }
                }
                // When netsh named neither profile, both flags stay false and this test is
                // skipped. The method then returns true whenever the path appears in the listing.
                if ((netPublic || netPrivate) && !matched) {
                    Logger.getInstance().logInfo("Firewall Check", "Firewall entry was not found for the active profile...");
                    return false;
                }
            } else {
                Logger.getInstance().logInfo("Firewall Check", "Firewall entry was not found...");
                return false;
            }

            // Reached when the entry exists, an enabled rule matches the active profile and no
            // disabled rule matches it; rules for the inactive profile are not checked.
            return true;
        } catch (Exception sae) {
            // Any exception from exec, reading or parsing ends up here and is only logged.
            Logger.getInstance().logError("Firewall Check", "Firewall Entry failed...");
            Logger.getInstance().logError("Firewall Check", "Reason: " + sae.getMessage());
        }
        // the check itself failed, so no firewall message is shown
        return true;
    }
}
