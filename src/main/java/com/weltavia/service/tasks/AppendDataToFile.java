/*
 * Appends one timestamped line to a file in the current zone's logs cache folder. The file name
 * comes from "fileName" and defaults to logData.txt. The text comes from "fileContent" and
 * defaults to an empty string.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppendDataToFile extends BaseTask {
    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        JSONArray args = param.getData();
        ExecutionResult<String> result = new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (args != null) {
            JSONObject json = args.getJSONObject(0);

            String logFileName = null;
            if (json.has("fileName")) {
                logFileName = json.getString("fileName");
            }

            String data = "";
            if (json.has("fileContent")) {
                data = json.getString("fileContent");
            }
            String filePath = Configuration.getCurrentAppZoneLogsCacheFolder();
            File file = new File(filePath, logFileName == null ? "logData.txt" : logFileName);

            // HH gives 24-hour time, and aa adds an AM/PM marker as well. Each line reads
            // "[<timestamp> ]", then a space, then the data.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa");

            // A failed create is only printed. The FileWriter below opens in append mode, and
            // opening it will also create the file.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Append mode keeps earlier lines. Success is set only after the append, so any I/O
            // error leaves the preset FAIL result.
            try (FileWriter fileWriter = new FileWriter(file, true)) {
                String dateTime = "[" + s.format(new Date()) + " ]";
                fileWriter.append(dateTime + " " + data + System.getProperty("line.separator"));
                fileWriter.close();
                result.setData("Success");
                result.setStatus(ExecutionStatus.SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
