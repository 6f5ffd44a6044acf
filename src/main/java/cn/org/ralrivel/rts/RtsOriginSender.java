package cn.org.ralrivel.rts;

public interface RtsOriginSender {
    public void send(RtsOrigin org);
    
    /**
     * Send event id only.
     * @param org
     */
    public void sendId(RtsOrigin org);
}
