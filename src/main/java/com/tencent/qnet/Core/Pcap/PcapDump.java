/*
 * Writes captured packets to a pcap file. The constructor picks a timestamped file name, open()
 * creates the stream and writes the shared file header, and writePcapData appends each record as a
 * record header, the shared link header and the packet bytes. Calls must go constructor, open,
 * writes, close. Writes before a successful open are dropped, and I/O errors are printed, never
 * thrown.
 */
package com.tencent.qnet.Core.Pcap;

import android.content.Context;

import com.tencent.qnet.Core.VPNService.IPPacketHandler;
import com.tencent.qnet.Utils.FileUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PcapDump {
    private Context m_context;

    private File m_log_file;
    public String fileName;

    private DataOutputStream m_out;
    public  static boolean dump=false;
    public static void writePcapData(PcapDump pcapDump, byte[] data, int offset, int count)
    {
        if(pcapDump != null)
        {
            PcapDataHeader pcapDataHeader = new PcapDataHeader();
            pcapDataHeader.writeTimestamp();
            pcapDataHeader.writeLen(count);
            // Holding the lock keeps one record's three writes together when several threads
            // capture at once, so records cannot interleave.
            synchronized (pcapDump) {
                pcapDump.write(pcapDataHeader.getBuff());
                pcapDump.write(EthernetHeader.getDefault().getBuff());

                pcapDump.write(data, offset, count);
            }
        }
        // The counters go up even when pcapDump is null, so packets are counted whether or not
        // capture is on.
        synchronized (IPPacketHandler.getInstance()) {
            IPPacketHandler.getInstance().packetID++;
            IPPacketHandler.getInstance().totalID++;
        }
    }

    public PcapDump(String prefix,Context ctx)
    {
        m_context= ctx;
        fileName="";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String curDateStr = formatter.format(new Date());
            // Prefix "vpn" gives "vpn_<timestamp>.pcap", and an empty prefix gives just
            // "<timestamp>.pcap". A null prefix throws here and is caught, which leaves m_log_file
            // null.
            String pcapFileName = String.format("%s%s.pcap",
                    (prefix.length() > 0 ? prefix+"_" : prefix),
                    curDateStr);

            // With a null context m_log_file stays null, so open() returns false.
            if (m_context != null) {
                m_log_file = new File(FileUtil.getPcapPath(m_context), pcapFileName);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean open()
    {
        try {

            if (m_log_file != null) {
                fileName=m_log_file.getAbsolutePath();
                // Creating the stream replaces an existing file with the same name, such as one
                // from a capture started in the same second.
                m_out = new DataOutputStream(new FileOutputStream(m_log_file));

                // The global file header must come first and is written once per file.
                byte[] buff = PcapHeader.getDefault().getBuff();
                m_out.write(buff, 0, buff.length);

                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public void close()
    {
        try {
            if (m_out != null) {
                m_out.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void write(byte[] data)
    {
        write(data, 0, data.length);
    }

    /**
     * Because m_out is null until open() succeeds, earlier data is silently skipped.
     */
    public void write(byte[] data, int offset, int count)
    {
        try {
            if (m_out != null)
                m_out.write(data, offset, count);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
