// Stand-in for the access-control terminal vendor's ShellUtils helper (beside PosUtil): runs shell
// commands for real through Runtime.exec, as root ("su") or as the app ("sh").
package com.common.pos.api.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ShellUtils {

    private ShellUtils() {
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(new String[]{command}, isRoot);
    }

    /** Writes the commands to one shell's stdin and collects its standard output. */
    public static CommandResult execCommand(String[] commands, boolean isRoot) {
        CommandResult result = new CommandResult();
        if (commands == null || commands.length == 0) {
            return result;
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                }
            }
            os.writeBytes("exit\n");
            os.flush();
            os.close();

            StringBuilder out = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (out.length() > 0) {
                    out.append('\n');
                }
                out.append(line);
            }
            reader.close();
            process.waitFor();
            result.successMsg = out.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    /** Output of one execCommand call; successMsg stays null when the shell could not be run. */
    public static class CommandResult {
        public String successMsg;
    }
}
