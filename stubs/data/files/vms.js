function vmsGo(page, params) {
    location.href = 'ykode://go?page=' + page + (params ? '&' + params : '');
}
