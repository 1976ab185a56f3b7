/*
 * HTTP endpoints under /nacosSupport that pass service names to the registration service. That
 * service subscribes or unsubscribes the naming listener, or checks which services have healthy
 * instances. Each endpoint returns the service's result as is, except the multi-name regist, which
 * always answers true.
 */
package wang.sunnly.nacos.support.controller;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import wang.sunnly.nacos.support.monitor.service.NacosRegistrateService;

@RestController
@RequestMapping("/nacosSupport")
public class NacosSupportController {

    @Autowired
    private NacosRegistrateService nacosRegistrateService;

    /**
     * 多次注册
     * @param serviceName
     * @return
     */
    @GetMapping("/regist/{serviceName}")
    public boolean regist(@PathVariable("serviceName") String serviceName) {
        // Subscribes in the default group without removing an earlier subscription first;
        // registOnce does the removal.
        return nacosRegistrateService.registrateService(serviceName);
    }

    @GetMapping("/registonce/{serviceName}")
    public  boolean registOnce(@PathVariable("serviceName") String serviceName){
        // Unsubscribes the listener from the service first, then subscribes it again in the
        // default group.
        return nacosRegistrateService.registrateOnceService(serviceName);
    }

    @GetMapping("/regist")
    public boolean regist(@RequestParam("serviceName") String[] serviceNames) {
        // Per-name results are discarded, so a failed subscription for one name neither stops the
        // rest nor shows in the answer.
        Arrays.stream(serviceNames).forEach(serviceName -> nacosRegistrateService.registrateService(serviceName));
        return true;
    }

    @GetMapping("/unregist/{serviceName}")
    public boolean unregist(@PathVariable("serviceName") String serviceName){
        return nacosRegistrateService.unRegistrateService(serviceName);
    }

    /**
     * 过滤出哪些服务是在线的
     * @param services
     * @return
     */
    @GetMapping("/filterOnline")
    public List<String> filterOnlineService(@RequestParam("services") List<String> services) {
        // Spring binds ?services=a,b or repeated services parameters into the list; only names
        // with at least one healthy instance come back.
        return nacosRegistrateService.filterOnlineService(services);
    }

}
