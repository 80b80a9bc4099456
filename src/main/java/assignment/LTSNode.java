package assignment;

/**
 * A state of an LTS, named by a String. Two nodes with the same name are the same state, so LTS
 * can look nodes up in its HashSets and HashMaps with freshly made ones.
 */
public class LTSNode {
    
    protected String name;
    
    public LTSNode(String name){
        this.name = name;
    }
    
    public String getName(){
        return this.name;
    }
    
    @Override
    public boolean equals(Object o){
        if( !(o instanceof LTSNode) ){return false;}
        return name.equals(((LTSNode)o).name);
    }
    
    @Override
    public int hashCode(){
        return name.hashCode();
    }
    
    //the name as a file line holds it: in quotes when it has a character LTS.load allows only there
    @Override
    public String toString(){
        if(name.matches(".*[ |=-].*")){
            return "\"" + name + "\"";
        }
        return name;
    }
}
