package app.gps;

import com.lornevex.android.apps.lifering.LifeRingFiles;

public abstract class Record implements Typed {

    private short type;   // short for message code

    public Record() {
        type = LifeRingFiles.MessageCode.codeValue (LifeRingFiles.MessageCode.MSG_SUBSCRIPTION_REQUEST);
    }
    
    @Override
    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    
    /**
    * Validation state is not kept in this class.
    * 
    * @param validated
    */
    public void setValidated(boolean validated) {
    }    
    
}
