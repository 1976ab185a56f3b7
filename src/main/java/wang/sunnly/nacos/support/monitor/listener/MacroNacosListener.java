/*
 * Naming event listener that the registration service subscribes to services. On each event it
 * strips any group prefix from the service name. It then forwards the instance list to the monitor
 * service, marked offline when the list is empty and online otherwise.
 */
package wang.sunnly.nacos.support.monitor.listener;

import com.alibaba.nacos.api.naming.listener.Event;
import com.alibaba.nacos.api.naming.listener.EventListener;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import wang.sunnly.nacos.support.monitor.constant.NacosOnlineConstant;
import wang.sunnly.nacos.support.monitor.service.NacosMonitorService;

@Component
public class MacroNacosListener implements EventListener {
    private static final Logger log = LoggerFactory.getLogger(MacroNacosListener.class);

    @Resource
    private NacosMonitorService monitorService;

    @Override
    public void onEvent(Event event) {
        //获取实例列表
        List<Instance> instances = ((NamingEvent) event).getInstances();
        String serviceName = ((NamingEvent) event).getServiceName();
        // Grouped Nacos names look like group@@service, so only the part after the first @@ is
        // kept.
        int index = serviceName.indexOf("@@");
        // For example, DEFAULT_GROUP@@order becomes order, while a name without @@ gives index -1
        // and is kept whole from position 0.
        serviceName = serviceName.substring(index<0? 0 : index+2);
        if(instances.size() == 0){
            log.info("[{}] Service {} offline", instances, serviceName);
            monitorService.monitor(instances, serviceName, NacosOnlineConstant.SERVICE_OFFLINE);
        }else{
            log.info("[{}] Service {} Online",instances,  serviceName);
            monitorService.monitor(instances, serviceName, NacosOnlineConstant.SERVICE_ONLINE);
        }
    }
}
