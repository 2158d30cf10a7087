// Stand-in for the access-control terminal vendor's serial-port class (the infrared camera's
// calibration port). Opens the device node, e.g. /dev/ttyS0, for reading and writing; the line
// settings (baud rate, flags) are left as the port already has them.
package com.telpo.tps550.api.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Serial {

    private FileInputStream in;
    private FileOutputStream out;

    public Serial(String devPath, int baudrate, int flags) throws IOException {
        File device = new File(devPath);
        in = new FileInputStream(device);
        try {
            out = new FileOutputStream(device);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() throws IOException {
        try {
            in.close();
        } finally {
            out.close();
        }
    }
}
