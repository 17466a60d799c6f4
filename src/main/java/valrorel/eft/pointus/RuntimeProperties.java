/*
 * Keeps a small set of runtime state for the instance, namely the current MAC label, the list of
 * labels set so far, the last acquirer reference and the last processed time stamp, as JSON in the
 * instance root, while the MAC key bytes go to a separate keystore through EPSKeyStoreManager. The
 * constructor loads the JSON file if it exists; otherwise it reads the legacy serialized file,
 * writes JSON through save, and deletes the legacy file only once the JSON file is present. Every
 * setter except setLastProcessedTimeStamp calls save, which rewrites the whole JSON file from the
 * current fields. The time stamp is therefore held only in memory until some other change triggers
 * a save.
 */
package valrorel.eft.pointus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.ValidatingObjectInputStream;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSKeyStoreManager;

public class RuntimeProperties
{
  protected static final EPSLogger log = EPSLogger.getEPSLogger(RuntimeProperties.class);
  
  private static final String RUNTIME_PROPERTIES_FILENAME_LEGACY    = "pointus.runtime.dat";
  private static final String RUNTIME_PROPERTIES_JSON     = "pointus.runtime.json";

  private static final String KEYSTORE_FILENAME           = "pointus.runtime.secure";
  
  /**
   * Written into every JSON save and checked on load; a file whose stored version differs is
   * ignored and the fields keep their initial values.
   */
  private static final int DATA_VERSION = 6;
  
  private String macLabel;
  /**
   * Starts as an empty list so that setKey can append on a fresh instance; a successful load
   * replaces it with the list read from disk.
   */
  private List   macLabelHistory      = new ArrayList();
  private String lastAcquirerReference;
  private String lastProcessedTimeStamp;
  
  public RuntimeProperties()
  {
    // The JSON file takes priority; migration from the legacy file runs only when no JSON file
    // exists yet.
    File json = new File(EFTLink.INSTANCE_ROOT(),RUNTIME_PROPERTIES_JSON);
    if (json.exists())
      loadFromJson();
    else
      migrateData();
  }

  /**
   * Loads the properties from the LEGACY binary file and writes them out as JSON.
   * Once the JSON file exists, the LEGACY file is deleted.
   */
  private void migrateData( )
  {
    log.debug("PropFile loading " + RUNTIME_PROPERTIES_FILENAME_LEGACY);
    File datFile = new File(EFTLink.INSTANCE_ROOT(),RUNTIME_PROPERTIES_FILENAME_LEGACY);

    // The validating stream is given only String and ArrayList as the classes it may read from the
    // legacy file.
    try (
        FileInputStream fis = new FileInputStream(datFile);
        ValidatingObjectInputStream ois = new ValidatingObjectInputStream(fis, new Class[] {String.class, ArrayList.class});
        )
    {
      // The reads must follow the legacy layout: a version int, then label, history and acquirer
      // reference. The version is only logged, and no time stamp exists in this format, so
      // lastProcessedTimeStamp stays null after migration.
      int fileDataVersion = ois.readInt();
      macLabel = (String)ois.readObject();
      macLabelHistory = (ArrayList)ois.readObject();
      lastAcquirerReference = (String)ois.readObject();
      
      log.debug("loaded : Data_Version          " + fileDataVersion);
      log.debug("loaded : macLabel              " + macLabel);
      log.debug("loaded : macLabelHistory       " + macLabelHistory.toString());
      log.debug("loaded : lastAcquirerReference " + lastAcquirerReference);
      log.debug("PropFile loaded "+RUNTIME_PROPERTIES_FILENAME_LEGACY);

      // Writing the JSON right away is what allows the cleanup below to find the new file and
      // remove the legacy one.
      save();
    }
    catch(FileNotFoundException e)
    {
      // When neither file exists, as on a new instance, the fields keep their defaults and no JSON
      // is written, so the next construction attempts migration again.
      log.debug("file not found: ",e);
    }
    catch(IOException e)
    {
      log.error("I/O error: "+RUNTIME_PROPERTIES_FILENAME_LEGACY,e);
    }
    catch(ClassNotFoundException e)
    {
      log.error("invalid data file",e);
    }

    // Clean up, but only if we can confirm the new JSON file has been written
    File json = new File(EFTLink.INSTANCE_ROOT(),RUNTIME_PROPERTIES_JSON);
    // save only logs its failures, so the legacy file is kept unless the JSON file can be seen on
    // disk; otherwise the data would be lost.
    if(json.exists())
    {
      try
      {
        if(Files.deleteIfExists(datFile.toPath()))
          log.debug("PropFile deleted "+RUNTIME_PROPERTIES_FILENAME_LEGACY);
      }
      catch(IOException e)
      {
        log.error("I/O error: "+RUNTIME_PROPERTIES_FILENAME_LEGACY,e);
      }
    }
  }

  // Clear MACKey of specified label from the runtime
  // properties. Updates the runtime properties file
  // if changes are made.
  public void clearMacLabel( String label )
  {
    // Example: with history [A, B, A] and current label A, clearing A leaves history [B, A], sets
    // the label to null, blanks the stored key and saves once. The label must not be null because
    // label.equals is called on it.
    log.info( "** Clearing " + label );

    boolean propertiesUpdated = false;

    // Only the first occurrence of the label is removed from the history.
    for( int i=0; i<macLabelHistory.size(); ++i )
    {
      if( macLabelHistory.get(i).equals(label) )
      {
        macLabelHistory.remove(i);
        propertiesUpdated = true;
        break;
      }
    }      

    if( label.equals( macLabel ) )
    {
      log.info( "Clearing " + macLabel );
      macLabel = null;
      // The keystore entry is cleared before save, so the key is gone even if the JSON write
      // fails.
      clearKey();
      propertiesUpdated = true;
    }

    // Nothing is written when the label is neither in the history nor current.
    if( propertiesUpdated )
      save();
  }

  // Simply clear the keystore for the MACKey
  private void clearKey( )
  {
    EPSKeyStoreManager keyStoreManager = new EPSKeyStoreManager(KEYSTORE_FILENAME);
    // Stores null under the same "MACKey" alias that getMacKey reads and setKey writes, which
    // replaces the stored key.
    keyStoreManager.putBytes("MACKey",null);

    keyStoreManager = null;
  }


  public String getLastAcquirerReference( )
  {
    return lastAcquirerReference;
  }

  public byte[] getMacKey( )
  {
    log.info( "** getting MACKey" );

    EPSKeyStoreManager keyStoreManager = new EPSKeyStoreManager(KEYSTORE_FILENAME);
    // A new keystore manager is created for each read, so this always goes to the keystore file
    // rather than any in-memory copy.
    byte[] returnval = keyStoreManager.getBytes("MACKey");

    keyStoreManager = null;

    return returnval;
  }

  public String getMacLabel( )
  {
    return macLabel;
  }

  public String[] getMacLabelHistory( )
  {
    String[] stringArray = {};
        
    // toArray fills a new String array sized to the list, so callers get a copy and cannot change
    // the history through the result.
    return (String[]) macLabelHistory.toArray(stringArray);
  }

  public void setKey( String argMacLabel, byte[] macKey )
  {
    log.info( "** setting "+argMacLabel );
    macLabel = argMacLabel;
    // The label is appended on every call, even if it is already present, so the history can hold
    // duplicates and grows without limit.
    macLabelHistory.add( argMacLabel );
    // The JSON is saved before the key bytes are written, so if the keystore write fails the file
    // already names the new label.
    save();

    EPSKeyStoreManager keyStoreManager = new EPSKeyStoreManager(KEYSTORE_FILENAME);
    keyStoreManager.putBytes("MACKey",macKey);

    keyStoreManager = null;
  }

  public void setLastAcquirerReference( String argLastAcquirerReference )
  {
    lastAcquirerReference = argLastAcquirerReference;
    save();
  }

  /**
   * Rewrites the whole JSON file each time (append is false) from the current fields. I/O errors
   * are only logged and not thrown, so a caller cannot tell that a write failed.
   */
  public void save( )
  {
    log.debug("updating "+RUNTIME_PROPERTIES_JSON);

    File jsonFile = new File(EFTLink.INSTANCE_ROOT(),RUNTIME_PROPERTIES_JSON);

    // lastProcessedTimeStamp is written here even though its own setter never calls save.
    RuntimeData data = new RuntimeData(DATA_VERSION,macLabel,macLabelHistory,lastAcquirerReference,lastProcessedTimeStamp);

    try(FileOutputStream fos = new FileOutputStream(jsonFile,false);
        OutputStreamWriter writer = new OutputStreamWriter(fos,StandardCharsets.UTF_8))
    {
      // Gson writes the fields of RuntimeData, so the JSON keys are that class's field names.
      Gson gson = new Gson();
      gson.toJson(data,writer);

      log.debug("saved : Data_Version          " + DATA_VERSION);
      log.debug("saved : macLabel              " + macLabel);
      log.debug("saved : macLabelHistory       " + macLabelHistory.toString());
      log.debug("saved : lastAcquirerReference " + lastAcquirerReference);
      log.debug("saved : lastProcessedTimeStamp " + lastProcessedTimeStamp);
      log.debug("PropFile updated "+RUNTIME_PROPERTIES_JSON);

    }
    catch(FileNotFoundException e)
    {
      log.error("File not found "+RUNTIME_PROPERTIES_JSON,e);
    }
    catch(IOException e)
    {
      log.error("I/O error "+RUNTIME_PROPERTIES_JSON,e);
    }
  }

  public String getLastProcessedTimeStamp()
  {
    return lastProcessedTimeStamp;
  }

  // Stores "date-time", or just the time when no date is given
  public void setLastProcessedTimeStamp( String date, String time )
  {
    // Example: date "D" and time "T" give "D-T"; a null or empty date gives just "T". This value
    // is not saved until the next call to save.
    String timeStamp = null;

    if( Utils.isNullOrEmpty(date) )
      timeStamp = time;
    else
      timeStamp = date + "-" + time;

    lastProcessedTimeStamp = timeStamp;
  }


  // json serialization
  private class RuntimeData
  {
    /**
     * These field names are the JSON keys on disk; renaming any of them changes the file format,
     * and existing files would no longer load into that field.
     */
    private int dataVersion;
    private String macLabel;
    private List<String> macLabelHistory;
    private String lastAcquirerReference;
    private String lastProcessedTimeStamp;
    
    public RuntimeData(int dataVersion, String macLabel, List<String> macLabelHistory, String lastAcquirerReference, String lastProcessedTimeStamp)
    {
      this.dataVersion = dataVersion;
      this.macLabel = macLabel;
      this.macLabelHistory = macLabelHistory;
      this.lastAcquirerReference = lastAcquirerReference;
      this.lastProcessedTimeStamp = lastProcessedTimeStamp;
    }

    public int getDataVersion()
    {
      return dataVersion;
    }
     
    public String getMacLabel()
    {
      return this.macLabel;
    }

    public List<String> getMacLabelHistory()
    {
      return this.macLabelHistory;
    }
    
    public String getLastAcquirerReference()
    {
      return this.lastAcquirerReference;
    }

    public String getLastProcessedTimeStamp()
    {
      return this.lastProcessedTimeStamp;
    }
  }
  
  private void loadFromJson()
  {
    log.debug("loading "+RUNTIME_PROPERTIES_JSON);

    File jsonFile = new File(EFTLink.INSTANCE_ROOT(),RUNTIME_PROPERTIES_JSON);
    
    Gson gson = new GsonBuilder().create();

    try(Reader reader = Files.newBufferedReader(jsonFile.toPath(),StandardCharsets.UTF_8))
    {
      RuntimeData data = gson.fromJson(reader,RuntimeData.class);

      // On a version mismatch the loaded data is discarded, the fields keep their initial values,
      // and the next save overwrites the file with DATA_VERSION.
      if (DATA_VERSION == data.getDataVersion())
      {
        macLabel = data.getMacLabel();
        // The history list built by Gson replaces the initial empty list.
        macLabelHistory = data.getMacLabelHistory();
        lastAcquirerReference = data.getLastAcquirerReference();
        // The time stamp is restored here, unlike the legacy migration, which has no time stamp to
        // read.
        lastProcessedTimeStamp = data.getLastProcessedTimeStamp();
        
        log.debug("loaded : Data_Version          " + DATA_VERSION);
        log.debug("loaded : macLabel              " + macLabel);
        log.debug("loaded : macLabelHistory       " + macLabelHistory.toString());
        log.debug("loaded : lastAcquirerReference " + lastAcquirerReference);
      }
      else
      {
        log.error("invalid data version: "+data.getDataVersion());
      }
    }
    catch(IOException e)
    {
      log.error("I/O error "+RUNTIME_PROPERTIES_JSON,e);
    }
  }
}
