/*
 * Online or offline state that the naming listener hands to the monitor service.
 */
package wang.sunnly.nacos.support.monitor.constant;

public enum NacosOnlineConstant {
    /**
     * 服务在线
     */
    SERVICE_ONLINE,
    /**
     * 服务离线
     */
    SERVICE_OFFLINE;
}
