package assignment;

import java.util.Objects;

/**
 * A move node1 -name-> node2. node2 is null for an entry that only lists node1, a node with no
 * move. toString() is the line LTS.save writes and LTS.load reads.
 */
public class LTSTransition {
    
    protected LTSNode node1;
    protected LTSNode node2;
    protected String name;
    
    public LTSTransition(){
    }
    
    public LTSTransition(LTSNode node1, LTSNode node2, String name){
        this.node1 = node1;
        this.node2 = node2;
        this.name = name;
    }
    
    public LTSNode getNode1(){
        return this.node1;
    }
    
    public void setNode1(LTSNode node1){
        this.node1 = node1;
    }
    
    public LTSNode getNode2(){
        return this.node2;
    }
    
    public void setNode2(LTSNode node2){
        this.node2 = node2;
    }
    
    public String getName(){
        return this.name;
    }
    
    public void setName(String name){
        this.name = name;
    }
    
    @Override
    public boolean equals(Object o){
        if( !(o instanceof LTSTransition) ){return false;}
        LTSTransition t = (LTSTransition)o;
        return Objects.equals(node1, t.node1) && Objects.equals(name, t.name) && Objects.equals(node2, t.node2);
    }
    
    @Override
    public int hashCode(){
        return Objects.hash(node1, name, node2);
    }
    
    //node1/name/node2, or node1 alone for a node with no move
    @Override
    public String toString(){
        if(node2 == null){
            return node1.toString();
        }
        return node1 + "/" + name + "/" + node2;
    }
}
