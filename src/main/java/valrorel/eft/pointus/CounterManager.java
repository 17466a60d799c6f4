package valrorel.eft.pointus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

/**
 * manages a counter on disk
 */
public class CounterManager
{
    private static final EPSLogger LOG = EPSLogger.getEPSLogger(CounterManager.class);
    public static final String COUNTER_PROP_NAME = "COUNTER";
    private final String fileName;
    /**
     * Read and written only under this object's lock, except in the constructor.
     */
    private long counter;
    private final long maxValue;
    private final Properties properties;

    /**
     * Constructor
     *
     * @param argFileName   file name for saving the counter
     * @param argMaxValue   maximum possible value, over which the counter is reset to 1
     */
    public CounterManager(String argFileName, long argMaxValue)
    {
        fileName = argFileName;
        maxValue = argMaxValue;
        properties = new Properties();

        // The file sits under the instance root; save() resolves the same path on every write.
        File counterFile = new File(EFTLink.INSTANCE_ROOT(), fileName);

        // First we try to load it from file
        if (!counterFile.exists())
        {
            LOG.info(counterFile.getAbsolutePath() + " does not exist yet. Starting counter to 1.");
            resetCounter();
        }
        else
        {
            try (FileInputStream fin = new FileInputStream(counterFile))
            {
                properties.load(fin);
                String counterProperty = properties.getProperty(COUNTER_PROP_NAME);
                // A file without a COUNTER entry leaves counter at 0 and writes nothing, so the
                // first getNextCounter() returns 1.
                if (counterProperty != null)
                {
                    try
                    {
                        counter = Long.parseLong(counterProperty.trim());
                    }
                    catch (NumberFormatException nfex)
                    {
                        LOG.warn("The current value of the counter in the file " + fileName + " is invalid number, resetting to 1");
                        // An unparsable value becomes 1 in memory only; the file keeps the bad
                        // text until the next save.
                        counter = 1;
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                LOG.error(fileName + " exists but cannot be opened. Starting counter to 1.", ex);
                resetCounter();
            }
            catch (IOException ioEx)
            {
                LOG.error("Error loading " + fileName + " into Properties object. Starting counter to 1.", ioEx);
                resetCounter();
            }
        }
    }

    /**
     * gets the current counter without changing
     *
     * @return  current counter value
     */
    public synchronized long getCurrentCounter()
    {
        return counter;
    }

    /**
     * gets the next counter
     *
     * @return  new counter
     */
    public synchronized long getNextCounter()
    {
        // Wraps to 1, never 0. With maxValue 9999 the sequence runs 9998, 9999, 1. A value set
        // above maxValue also wraps on the next call.
        if (counter >= maxValue)
        {
            LOG.info("Counter reached the maximum value of " + maxValue + ", resetting to 1");
            counter = 1;
        }
        else
        {
            counter++;
        }
        // Each new value is written before it is returned. A failed save is only logged, so the
        // value may be lost on restart.
        save();
        return counter;
    }

    /**
     * saves the counter to the file
     *
     * @return  true if save was successful
     */
    public synchronized boolean save()
    {
        properties.setProperty(COUNTER_PROP_NAME, String.valueOf(counter));
        // Rewrites the whole file, including any other keys loaded into properties at startup.
        try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(new File(EFTLink.INSTANCE_ROOT(), fileName))))
        {
            properties.store(fos, "");
            return true;
        }
        catch (IOException e)
        {
            LOG.error("Could not save counter to the file.", e);
        }
        return false;
    }

    /**
     * sets the counter to a specific value and saves to the file
     *
     * @param newCounter    new counter
     */
    public synchronized void setCounter(long newCounter)
    {
        counter = newCounter;
        save();
    }

    /**
     * resets the counter to 1
     */
    private synchronized void resetCounter()
    {
        counter = 1L;
        save();
    }
}
