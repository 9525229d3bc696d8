/*
 * Runs an endless loop that reads a line from the shared static GSM_Manager.rf once it is set, and
 * stores each non-empty line in the owner's fromArduino field; any exception is swallowed.
 */
package gartavel;

class ArduinoReader implements Runnable{
    final GSM_Manager owner;
    ArduinoReader(GSM_Manager owner){
        this.owner = owner;
    }
    @Override
    public void run(){
        String v;
        while (true){
            try{
                if (GSM_Manager.rf != null){
                    v = GSM_Manager.rf.readLine();
                    if (!v.isEmpty()){
                        System.out.println(v);
                        owner.fromArduino = v;
                    }
                }
                Thread.sleep(1000);
            }catch(Exception e){
            }
        }
    }
}
